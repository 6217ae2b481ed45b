/*
 * Keeps a local SQLite table of file records in the database file resolved for "crmvDB", with
 * insert, a newest-first paged read and a bulk delete by id. initCreateTable opens the file with
 * openOrCreateDatabase and creates the table if it is absent. The other methods open with
 * openDatabase in read-write mode, which fails when the file does not exist, so initCreateTable
 * has to run first. Each call opens its own connection and closes it before returning, so no
 * handle is shared between calls.
 */
package com.talvidor.crmv.helper

import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase

import com.talvidor.crmv.viewModels.MyFileRecordModel

import java.sql.Date
import java.sql.SQLException

object SQLiteHelper {
    fun initCreateTable(context: Context) {
        val filePath = InternalStorageHelper.createFilePath(context, "crmvDB")
        val db: SQLiteDatabase = SQLiteDatabase.openOrCreateDatabase(filePath.absolutePath, null)
        try {
            // create_date holds epoch milliseconds: the insert writes Date.time, and the select
            // rebuilds a Date from the same long.
            val sql: String = "CREATE TABLE IF NOT EXISTS my_file_record(" +
                    "id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL," +
                    "name TEXT NOT NULL," +
                    "type TEXT NOT NULL," +
                    "size DOUBLE," +
                    "create_date INTEGER NOT NULL," +
                    "url TEXT NOT NULL)"
            db.execSQL(sql)
            db.close()
        } catch (e: SQLException) {
            e.printStackTrace()
            db.close()
        }
    }

    fun insertMyFileRecord(context: Context, model: MyFileRecordModel): Boolean {
        val filePath = InternalStorageHelper.createFilePath(context, "crmvDB")
        val db: SQLiteDatabase = SQLiteDatabase.openDatabase(filePath.absolutePath, null, SQLiteDatabase.OPEN_READWRITE)
        val sql: String = "INSERT INTO my_file_record (name,type,size,create_date,url) VALUES (?,?,?,?,?)"
        try {
            // Returns true when execSQL does not throw; an android.database.SQLException is
            // printed and yields false.
            db.execSQL(sql, arrayOf<Any?>(model.name, model.type, model.size, model.createDate.time, model.url))
            db.close()
            return true
        } catch (e: android.database.SQLException) {
            e.printStackTrace()
            db.close()
            return false
        }
    }

    fun selectMyFileRecords(context: Context, page: Int): List<MyFileRecordModel> {
        val filePath = InternalStorageHelper.createFilePath(context, "crmvDB")
        val db: SQLiteDatabase = SQLiteDatabase.openDatabase(filePath.absolutePath, null, SQLiteDatabase.OPEN_READWRITE)
        val results = arrayListOf<MyFileRecordModel>()
        // pages start at 1, 30 records per page
        val sql: String = "SELECT * FROM my_file_record ORDER BY id DESC LIMIT ${(page - 1) * 30},30"
        // Example: page 3 gives LIMIT 60,30, which skips the 60 highest ids and returns the next
        // 30.
        val cursor: Cursor = db.rawQuery(sql, null)
        if (cursor != null && cursor.count > 0) {
            while (cursor.moveToNext()) {
                // Columns are read by position, so this relies on SELECT * returning them in table
                // order: id, name, type, size, create_date, url.
                results.add(MyFileRecordModel(cursor.getInt(0), cursor.getString(1), cursor.getString(2),
                        cursor.getDouble(3), Date(cursor.getLong(4)), cursor.getString(5)))
            }
        }
        cursor.close()
        db.close()
        return results
    }

    fun deleteMyFileRecords(context: Context, modelList: List<MyFileRecordModel>): Boolean {
        val filePath = InternalStorageHelper.createFilePath(context, "crmvDB")
        val db: SQLiteDatabase = SQLiteDatabase.openDatabase(filePath.absolutePath, null, SQLiteDatabase.OPEN_READWRITE)
        // Builds a comma-separated id list; for example, ids 4, 7 and 9 give "4,7,9" and the
        // statement DELETE FROM my_file_record WHERE id IN (4,7,9).
        var ids: String = ""
        modelList.forEach {
            if (ids.isNotEmpty()) { ids += "," }
            ids += it.id
        }
        val sql: String = "DELETE FROM my_file_record WHERE id IN ($ids)"
        try {
            db.execSQL(sql)
            db.close()
            return true
        } catch (e: SQLException) {
            e.printStackTrace()
            db.close()
            return false
        }
    }
}
