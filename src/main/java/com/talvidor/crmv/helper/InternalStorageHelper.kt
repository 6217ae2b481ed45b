/*
 * Stores app data as files under the app's internal files directory and JPEG images under its
 * cache directory. Module JSON goes in one folder with one file per module id, while the
 * track-record list and files from createFilePath share a second folder. Public methods build a
 * folder path and hand bytes to the private saveFile, readFile and deleteFile helpers, which
 * create missing folders on write and report an absent file as null or false. IOException is
 * caught, printed and swallowed, so a failed write does nothing and a failed read returns null.
 */
package com.talvidor.crmv.helper

import android.content.Context
import android.graphics.Bitmap
import com.talvidor.crmv.extents.toJSONList
import com.talvidor.crmv.extents.toJSONArray
import com.talvidor.crmv.extents.toJSONObject
import org.json.JSONObject
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException

object InternalStorageHelper {
    /**
     * 模块默认数据存放路径
     */
    private var moduleFile = "moduleFile"
    /**
     * Shared by createFilePath and the track-record file, so calling createFilePath with the name
     * "locusData" points at the same file that saveLocusDataFile writes.
     */
    private var localFiles = "localFiles"

    /**
     * 建立一个File，放到本地文件夹下
     */
    fun createFilePath(context: Context, name: String): File {
        // Only the folder is created here; the returned File is not created, so the caller must
        // write to it.
        val file = File("${context.filesDir.path}/$localFiles")
        if (!file.exists())
            file.mkdirs()
        return File(file.absolutePath, name)
    }

    /**
     * 保存转成json的模块数据
     */
    fun saveModuleFile(context: Context, moduleId: String, data: JSONObject) {
        // moduleId is used directly as the file name, and each save replaces the whole file
        // because FileOutputStream truncates without append mode; bytes are UTF-8, which matches
        // the decoding in readModuleFile.
        saveFile("${context.filesDir.path}/$moduleFile", moduleId, data.toString().toByteArray())
    }

    /**
     * 读取保存的模块数据
     */
    fun readModuleFile(context: Context, moduleId: String): JSONObject? {
        // Returns null both when this module was never saved and when reading throws IOException.
        val bytes: ByteArray = readFile("${context.filesDir.path}/$moduleFile", moduleId) ?: return null
        return bytes.toString(Charsets.UTF_8).toJSONObject()
    }

    /**
     * 删除保存的模块数据
     */
    fun deleteModuleFile(context: Context, moduleId: String) {
        // The deletion result is discarded, so an unknown moduleId is a silent no-op.
        deleteFile("${context.filesDir.path}/$moduleFile", moduleId)
    }

    /**
     * 保存一个临时的图像,返回路径
     */
    fun saveTempImage(context: Context, imageName: String, image: Bitmap): String? {
        // The system may clear the cache directory, so the returned path is only good for
        // short-term use.
        val file = File("${context.cacheDir.absolutePath}/tempFile")
        if (!file.exists())
            file.mkdirs()
        // Reusing an imageName overwrites the earlier image at the same path.
        val fileImage = File(file, imageName)
        try {
            val fos = FileOutputStream(fileImage)
            image.compress(Bitmap.CompressFormat.JPEG, 100, fos)
            fos.close()
            return fileImage.absolutePath
        } catch (e: IOException) {
            e.printStackTrace()
            return null
        }
    }

    /**
     * 保存轨迹记录到本地
     */
    fun saveLocusDataFile(context: Context, dataList: List<JSONObject>) {
        // The whole list is rewritten on each call, so to add a record the caller must pass the
        // full existing list plus the new one.
        saveFile("${context.filesDir.path}/$localFiles", "locusData", dataList.toJSONArray().toString().toByteArray())
    }

    /**
     * 读取本地保存的轨迹记录
     */
    fun readLocusDataFile(context: Context): List<JSONObject> {
        // Gives an empty list when nothing was saved yet or the read failed.
        val bytes: ByteArray = readFile("${context.filesDir.path}/$localFiles", "locusData") ?: return listOf()
        return bytes.toString(Charsets.UTF_8).toJSONArray().toJSONList()
    }

    /**
     * 读取缓存的数据大小
     */
    fun getModuleCacheSize(context: Context): Long {
        // Adds up the lengths of entries directly inside the module folder, which is where
        // saveModuleFile writes, without descending into subfolders.
        val file = File("${context.filesDir.path}/$moduleFile")
        var size: Long = 0
        if (file.exists() && file.isDirectory) {
            file.listFiles().forEach {
                size += it.length()
            }
        }
        return size
    }

    /**
     * 删除缓存的数据
     */
    fun clearModuleCache(context: Context): Boolean {
        // Removes the folder itself and returns false if it never existed; the next saveModuleFile
        // recreates it through saveFile's mkdirs.
        return deleteRecursively("${context.filesDir.path}/$moduleFile")
    }

    private fun saveFile(fileDirStr: String, name: String, data: ByteArray) {
        val file = File(fileDirStr)
        if (!file.exists())
            file.mkdirs()
        val fileImage = File(fileDirStr, name)
        try {
            // use closes the stream even when write throws.
            FileOutputStream(fileImage).use { fos ->
                fos.write(data)
                fos.flush()
            }
        } catch (e: IOException) {
            e.printStackTrace()
        }
    }

    private fun readFile(filePath: String, name: String): ByteArray? {
        val file = File(filePath, name)
        if (!file.exists())
            return null
        try {
            FileInputStream(file).use { fis ->
                val bos = ByteArrayOutputStream()
                // The buffer is at least DEFAULT_BUFFER_SIZE (8192) and larger when available()
                // reports more, so a 20000-byte file can be read in one pass; the loop still runs
                // until read returns -1, so the result does not depend on available() being exact.
                val b = ByteArray(maxOf(fis.available(), DEFAULT_BUFFER_SIZE))
                var len: Int = fis.read(b)
                while (len != -1) {
                    bos.write(b, 0, len)
                    len = fis.read(b)
                }
                return bos.toByteArray()
            }
        } catch (e: IOException) {
            e.printStackTrace()
            return null
        }
    }

    private fun deleteFile(filePath: String, name: String): Boolean {
        val file = File(filePath, name)
        if (file.exists())
            // false covers both a missing file and a failed delete, so callers cannot tell the two
            // apart.
            return file.delete()
        return false
    }

    private fun deleteRecursively(path: String): Boolean {
        val file = File(path)
        if (file.exists())
            return file.deleteRecursively()
        return false
    }
}
