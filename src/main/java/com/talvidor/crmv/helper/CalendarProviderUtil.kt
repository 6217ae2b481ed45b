/*
 * Writes an event with a reminder into the device calendar provider, and deletes events by title.
 * addEvent stores the context's resolver in the shared contentResolver field. It then looks up the
 * first calendar row, creates a local calendar when none exists, and inserts the event plus a
 * reminder tied to the new event's id. The private lookup and insert helpers read that field with
 * !!, so they work only after addEvent has set it. deleteCalendarEvent takes its resolver straight
 * from the given context and never touches the field.
 */
package com.talvidor.crmv.helper

import android.content.ContentResolver
import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.graphics.Color
import android.provider.CalendarContract
import android.text.TextUtils
import android.widget.Toast
import java.util.Calendar
import java.util.TimeZone

/**
 * 日历助手
 */
class CalendarProviderUtil {
    /**
     * Null until addEvent runs; isHaveCalender and addCalendar dereference it with !!, so calling
     * them earlier throws.
     */
    private var contentResolver: ContentResolver? = null

    /**
     * 日历表
     */
    private val calendarUri = CalendarContract.Calendars.CONTENT_URI

    /**
     * 日历event表
     */
    private val eventUri = CalendarContract.Events.CONTENT_URI

    /**
     * 事件提醒表
     */
    private val reminderUri = CalendarContract.Reminders.CONTENT_URI


    /**
     * 判断是否已有日历账户
     *
     * @return -1代表没有，其他代表第一个日历账户的主键
     */
    private fun isHaveCalender(): Int {
        // Stays -1 when the query returns a null cursor or no rows, which addEvent reads as no
        // calendar existing yet.
        var id = -1
        val cursor = contentResolver!!.query(calendarUri, null, null,
                null, null)
        if (cursor != null) {
            try {
                // Only the first calendar row is used, whichever account it belongs to.
                if (cursor.count != 0) {
                    cursor.moveToFirst()
                    id = cursor.getInt(cursor.getColumnIndex(CalendarContract.Calendars._ID))
                }
            } finally {
                cursor.close()
            }
        }
        return id
    }

    /**
     * 添加主帐户
     */
    private fun addCalendar(): Long {
        val timeZone: TimeZone = TimeZone.getDefault()
        val value = ContentValues()
        value.put(CalendarContract.Calendars.NAME, "我的日历表")
        value.put(CalendarContract.Calendars.ACCOUNT_NAME, "myAccount")
        value.put(CalendarContract.Calendars.ACCOUNT_TYPE, "myType")
        value.put(CalendarContract.Calendars.CALENDAR_DISPLAY_NAME, "myDisplayName")
        // 表示该账户是可见的
        value.put(CalendarContract.Calendars.VISIBLE, 1)
        // 表示该账户的颜色
        value.put(CalendarContract.Calendars.CALENDAR_COLOR, Color.BLUE)
        value.put(CalendarContract.Calendars.CALENDAR_ACCESS_LEVEL, CalendarContract.Calendars.CAL_ACCESS_OWNER)
        // 表示设置该账户是否被同步
        value.put(CalendarContract.Calendars.SYNC_EVENTS, 1)
        value.put(CalendarContract.Calendars.CALENDAR_TIME_ZONE, timeZone.id)
        value.put(CalendarContract.Calendars.OWNER_ACCOUNT, "myAccount")
        value.put(CalendarContract.Calendars.CAN_ORGANIZER_RESPOND, 0)
        // 表明该数据是由同步适配器创建
        val syncUri = calendarUri.buildUpon()
                .appendQueryParameter(CalendarContract.CALLER_IS_SYNCADAPTER, "true")
                .appendQueryParameter(CalendarContract.Calendars.ACCOUNT_NAME, "myAccount")
                .appendQueryParameter(CalendarContract.Calendars.ACCOUNT_TYPE, "myType")
                .build()
        // The provider accepts new calendars only from a sync adapter, so the insert goes through
        // a URI flagged CALLER_IS_SYNCADAPTER that carries the same account name and type as the
        // row values. A null result maps to -1; otherwise the new row id is parsed from the
        // returned URI.
        val uri = contentResolver!!.insert(syncUri, value)
        return if (uri == null) -1 else ContentUris.parseId(uri)
    }

    /**
     * 添加日历事件
     */
    public fun addEvent(context: Context) {
        contentResolver = context.getContentResolver()
        // The id returned by addCalendar is ignored; the calendar is found again by a second
        // query, and the id stays -1 if that insert failed.
        var calanderId = isHaveCalender()
        if (calanderId == -1) {
            addCalendar()
            calanderId = isHaveCalender()
        }
        // 添加基本的文字字段
        val start = Calendar.getInstance()
        // Calendar months are zero-based, and set(year, month, day) keeps the current time of day,
        // so start and end both carry the moment of the call and differ only by the milliseconds
        // between the two getInstance calls.
        start.set(2021, 9, 29)
        val startTime = start.timeInMillis
        val end = Calendar.getInstance()
        end.set(2021, 9, 29)
        val endTime = end.timeInMillis
        val values = ContentValues()
        values.put(CalendarContract.Events.DTSTART, startTime)
        values.put(CalendarContract.Events.DTEND, endTime)
        values.put(CalendarContract.Events.TITLE, "What")
        values.put(CalendarContract.Events.DESCRIPTION, "事件描述")
        values.put(CalendarContract.Events.CALENDAR_ID, calanderId)
        // The event time zone is a fixed id here, while addCalendar takes its zone from
        // TimeZone.getDefault.
        values.put(CalendarContract.Events.EVENT_TIMEZONE, "Asia/Shanghai")

        if (contentResolver != null) {
            val mUri = contentResolver!!.insert(eventUri, values)
            if (mUri == null) {
                Toast.makeText(context, "添加event失败", Toast.LENGTH_SHORT).show()
                return
            }

            // 添加event, 需要根据得到的event_uri来确定是哪个事件的提醒
            val eventID = ContentUris.parseId(mUri)
            val reminderValues = ContentValues()
            // 通过上面的方式，获得到对应事件的主键
            reminderValues.put(CalendarContract.Reminders.EVENT_ID, eventID)
            // The reminder fires 15 minutes before DTSTART as an alarm.
            reminderValues.put(CalendarContract.Reminders.MINUTES, 15)
            reminderValues.put(CalendarContract.Reminders.METHOD, CalendarContract.Reminders.METHOD_ALARM)
            val mUrl = contentResolver!!.insert(reminderUri, reminderValues)
            // A failed reminder insert only shows a toast; the event inserted above is kept.
            if (mUrl == null) {
                Toast.makeText(context, "添加reminder失败", Toast.LENGTH_SHORT).show()
            }
        }
    }


    /**
     * 删除事件
     */
    fun deleteCalendarEvent(context: Context?, title: String) {
        if (context == null) {
            return
        }
        // Queries every event in all calendars with all columns; a null cursor ends the call at
        // once.
        val cursor = context.contentResolver.query(eventUri, null, null, null, null)
                ?: return
        try {
            // 遍历所有事件，找到title跟需要查询的title一样的项
            if (cursor.count > 0) {
                cursor.moveToFirst()
                while (!cursor.isAfterLast) {
                    val event = cursor.getString(cursor.getColumnIndex(CalendarContract.Events.TITLE))
                    // An empty title never matches, so nothing is deleted for it; the comparison
                    // is exact and case-sensitive.
                    if (!TextUtils.isEmpty(title) && title == event) {
                        // Calendars._ID is the shared _id column name, so this reads the event
                        // row's own id.
                        val id = cursor.getInt(cursor.getColumnIndex(CalendarContract.Calendars._ID))// 取得id
                        val deleteUri = ContentUris.withAppendedId(eventUri, id.toLong())
                        val rows = context.contentResolver.delete(deleteUri, null, null)
                        // Every matching event is deleted, not just the first; the loop stops
                        // early only on a -1 result.
                        if (rows == -1) {
                            return
                        }
                    }
                    cursor.moveToNext()
                }
            }
        } finally {
            // Runs on the early return inside the loop as well.
            cursor.close()
        }
    }
}
