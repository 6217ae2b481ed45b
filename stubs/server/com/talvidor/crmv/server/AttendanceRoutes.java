// Stand-in for the CRM server that can't be had here: the endpoints of attendance: clock-ins, calendars, statistics, reminders.
// The rule (table atd_model: node times, points and radius, work days) and the staff of the branches
// (attendance.json) come from the seed; the clock-ins the app sends are stored (atd_data, one record
// per employee and day; outworker clock-ins are atd_data records with isHw) and every answer is
// counted from them.
package com.talvidor.crmv.server;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class AttendanceRoutes implements CrmServer.Area {

    private static final String[] PREFIXES = {"first", "second", "third", "fourth", "fifth", "sixth"};

    /** attendance.json: the staff of the branches and the shift schedule. */
    private JSONObject seed;

    @Override
    public void reset(CrmStore store) {
        seed = (JSONObject) store.seed("attendance.json");
        try {
            for (JSONObject record : CrmStore.list(seed.optJSONArray("history"))) {
                JSONObject day = new JSONObject(record.toString());
                Date date = daysAgo(record.optInt("daysAgo"));
                day.put("atdDate", ymd(date)).put("dateCreated", serviceTime(at(date, record.optString("firstAtdTime", "00:00"))));
                day.put("id", store.newId());
                store.table(record.optString("company"), "atd_data").add(day);
            }
            // The old four-slot clock-in reads its sign point and slots from the login (data.attendanceModel).
            JSONObject signPoints = seed.optJSONObject("signPoint");
            for (JSONObject account : store.accounts()) {
                JSONObject signPoint = signPoints.optJSONObject(account.optString("userId"));
                if (signPoint != null) account.put("attendanceModel", new JSONObject(signPoint.toString()));
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public Object route(CrmServer server, CrmServer.Request r) throws JSONException {
        switch (r.path) {
            case "base/sendMobileAtdInfo":
                return clockInInfo(server, r);
            case "base/saveMobileAtdInfo":
                return saveClockIn(server, r);
            case "atdData/atdEmpMonth":
                return monthStatistics(server, r);
            case "attendanceCalendar/sendMobileAttendanceCalendarInfo":
                return calendar(server, r);
            case "supplementApply/saveMobileSupplementApplyInfo":
                return supplement(server, r);
            case "base/sendMobileSignOrSignOutNotifyInfo":
                return reminders(server, r);
            case "atdDataStat/atdDataBrowse":
                return browse(server, r);
            case "atdData/hwCheckState":
                return outworkerState(server, r);
            case "atdData/insertHw":
                return outworkerGoToWork(server, r);
            case "atdData/updateHw":
                return outworkerGoOffWork(server, r);
            case "attendanceData/insert":
                return signOn(server, r);
            case "attendanceData/update":
                return signOff(server, r);
            case "atdScheduleData/sendMobileAtdScheduleInfo":
                return shiftDays(server, r);
            case "atdScheduleData/saveMobileAtdScheduleInfo":
                return shiftClockIn(server, r);
            case "atdScheduleData/updateAtdScheduleRemark":
                return shiftRemark(server, r);
            case "atdScheduleData/sendAtdScheduleByMonth":
                return shiftMonth(server, r);
            case "atdScheduleData/sendAtdScheduleBeforeTenDays":
                return shiftRecords(server, r);
            default:
                return null;
        }
    }

    // ------------------------------------------------------------------ the rule and the days

    private static JSONObject rule(CrmServer server, String company) {
        List<JSONObject> rules = server.store.table(company, "atd_model");
        return rules.isEmpty() ? null : rules.get(0);
    }

    /** The rule's node times ("HH:mm"), first to sixth, as far as set. */
    private static List<String> nodeTimes(JSONObject rule) {
        List<String> times = new ArrayList<>();
        for (String prefix : PREFIXES) {
            String time = rule.optString(prefix + "WorkTime");
            if (time.isEmpty()) break;
            times.add(time);
        }
        return times;
    }

    private static boolean isWorkDay(JSONObject rule, Date date) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        int weekDay = (c.get(Calendar.DAY_OF_WEEK) + 5) % 7 + 1; // Monday 1 .. Sunday 7
        for (String day : rule.optString("workDays").split(",")) {
            if (day.trim().equals(String.valueOf(weekDay))) return true;
        }
        return false;
    }

    private static JSONObject dayRecord(CrmServer server, String company, long empId, String ymd) {
        for (JSONObject record : server.store.table(company, "atd_data")) {
            if (!record.optBoolean("isHw") && record.optLong("empId") == empId && ymd.equals(record.optString("atdDate"))) {
                return record;
            }
        }
        return null;
    }

    private static boolean applied(CrmServer server, String company, long empId, String ymd, int index) {
        for (JSONObject apply : server.store.table(company, "supplement_apply")) {
            if (apply.optLong("empId") == empId && apply.optString("atdTime").startsWith(ymd) && apply.optInt("time") == index) {
                return true;
            }
        }
        return false;
    }

    /** The day's nodes in the shape the app reads: node i holds the keys of its prefix. */
    private static JSONArray nodes(CrmServer server, String company, long empId, JSONObject rule, String ymd) throws JSONException {
        JSONObject record = dayRecord(server, company, empId, ymd);
        JSONArray nodes = new JSONArray();
        List<String> times = nodeTimes(rule);
        for (int i = 0; i < times.size(); i++) {
            String p = PREFIXES[i];
            boolean clocked = record != null && !record.optString(p + "AtdTime").isEmpty();
            JSONObject node = new JSONObject().put(p + "WorkTime", times.get(i)).put(p + "AtdState", clocked ? 2 : 1)
                    .put(p + "SlApplyState", applied(server, company, empId, ymd, i + 1) ? 1 : 0);
            if (clocked) {
                for (String key : new String[]{"AtdTime", "CdFlag", "CdDuration", "AtdType", "Location", "Remark"}) {
                    node.put(p + key, record.opt(p + key));
                }
            }
            nodes.put(node);
        }
        return nodes;
    }

    private static double workHours(List<String> times) {
        if (times.size() < 2) return 0;
        double hours = 0;
        for (int i = 0; i + 1 < times.size(); i += 2) hours += (minutes(times.get(i + 1)) - minutes(times.get(i))) / 60.0;
        return hours;
    }

    private static int minutes(String hm) {
        String[] parts = hm.split(":");
        return Integer.parseInt(parts[0].trim()) * 60 + Integer.parseInt(parts[1].trim());
    }

    /** Metres between two points on the sphere (the radius Baidu's DistanceUtil uses). */
    static double distance(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 6378137.0 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    /** The distance to the nearest of the points, or -1 when the point is in the radius of one (or there are none). */
    private static double outsideBy(JSONArray points, double lat, double lon) {
        double nearest = Double.MAX_VALUE;
        for (JSONObject point : CrmStore.list(points)) {
            double d = distance(point.optDouble("latitude"), point.optDouble("longtitude"), lat, lon);
            if (d <= point.optDouble("maxDistance")) return -1;
            nearest = Math.min(nearest, d);
        }
        return nearest == Double.MAX_VALUE ? -1 : nearest;
    }

    // ------------------------------------------------------------------ node clock-in

    private JSONObject clockInInfo(CrmServer server, CrmServer.Request r) throws JSONException {
        JSONObject rule = rule(server, r.session.company);
        if (rule == null) return CrmServer.fail("未设置考勤规则");
        String today = ymd(new Date());
        return CrmServer.ok().put("id", rule.optString("id")).put("name", rule.optString("name"))
                .put("havePictures", rule.optInt("havePictures")).put("ifAllowOutWorker", rule.optBoolean("ifAllowOutWorker"))
                .put("isEnableSupplementApply", rule.optBoolean("isEnableSupplementApply"))
                .put("workDuration", workHours(nodeTimes(rule))).put("atdLocus", rule.optJSONArray("atdLocus"))
                .put("attendanceCalendar", new JSONObject().put("isWorkDay", isWorkDay(rule, new Date())))
                .put("atdData", nodes(server, r.session.company, r.session.empId, rule, today));
    }

    private JSONObject saveClockIn(CrmServer server, CrmServer.Request r) throws JSONException {
        JSONObject rule = rule(server, r.session.company);
        if (rule == null || !rule.optString("id").equals(r.param("atdModelId"))) return CrmServer.fail("考勤规则不存在");
        List<String> times = nodeTimes(rule);
        int index = (int) CrmServer.parseLong(r.param("time"), 0);
        if (index < 1 || index > times.size()) return CrmServer.fail("打卡节点不存在");
        double lat = parseDouble(r.param("latitude"));
        double lon = parseDouble(r.param("longtitude"));
        if (lat == 0 || lon == 0) return CrmServer.fail("没有位置信息");
        double outside = outsideBy(rule.optJSONArray("atdLocus"), lat, lon);
        if (outside >= 0 && !rule.optBoolean("ifAllowOutWorker")) return CrmServer.fail("不在考勤范围内");

        Date now = new Date();
        String today = ymd(now);
        JSONObject record = dayRecord(server, r.session.company, r.session.empId, today);
        if (record == null) {
            record = new JSONObject().put("id", server.store.newId()).put("empId", r.session.empId).put("atdDate", today)
                    .put("employee", employee(server, r)).put("dateCreated", serviceTime(now));
            server.store.table(r.session.company, "atd_data").add(record);
        }
        String p = PREFIXES[index - 1];
        int late = minutes(hm(now)) - minutes(times.get(index - 1));
        int off = index % 2 == 1 ? late : -late; // late for a go-to-work node, early for a go-off-work node
        record.put(p + "AtdTime", hm(now)).put(p + "CdFlag", off > 0).put(p + "CdDuration", Math.max(off, 0))
                .put(p + "AtdType", outside >= 0 ? 3 : 1).put(p + "Location", r.param("location"))
                .put(p + "Latitude", lat).put(p + "Longtitude", lon).put(p + "Distance", outside >= 0 ? (int) outside : 0)
                .put(p + "Remark", r.param("remark")).put(p + "Photo", r.param("photo"));
        return CrmServer.ok().put("msg", "打卡成功");
    }

    private static JSONObject employee(CrmServer server, CrmServer.Request r) throws JSONException {
        JSONObject account = server.store.accountById(r.session.empId);
        return new JSONObject().put("id", r.session.empId).put("name", account == null ? "" : account.optString("name"));
    }

    /** The days of the month up to today (all of them for a past month, none for a later one). */
    private static List<Date> daysUpToToday(int year, int month) {
        List<Date> days = new ArrayList<>();
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(year, month - 1, 1);
        Date now = new Date();
        while (c.get(Calendar.MONTH) == month - 1 && !c.getTime().after(now)) {
            days.add(c.getTime());
            c.add(Calendar.DAY_OF_MONTH, 1);
        }
        return days;
    }

    private JSONObject monthStatistics(CrmServer server, CrmServer.Request r) throws JSONException {
        JSONObject rule = rule(server, r.session.company);
        if (rule == null) return CrmServer.fail("未设置考勤规则");
        int year = (int) CrmServer.parseLong(r.param("year"), 0);
        int month = (int) CrmServer.parseLong(r.param("month"), 0);
        if (month < 1 || month > 12) return CrmServer.fail("月份不正确");
        List<String> times = nodeTimes(rule);
        JSONArray workDays = new JSONArray(), record = new JSONArray(), late = new JSONArray(), early = new JSONArray(),
                absent = new JSONArray(), outside = new JSONArray();
        String today = ymd(new Date());
        for (Date day : daysUpToToday(year, month)) {
            String date = serviceDate(day);
            boolean workDay = isWorkDay(rule, day);
            if (workDay) workDays.put(date);
            JSONObject atd = dayRecord(server, r.session.company, r.session.empId, ymd(day));
            if (atd == null) {
                if (workDay && !ymd(day).equals(today)) absent.put(new JSONObject().put("date", date).put("time", workHours(times)));
                continue;
            }
            record.put(date);
            int lateMinutes = 0, earlyMinutes = 0;
            boolean out = false;
            for (int i = 0; i < times.size(); i++) {
                String p = PREFIXES[i];
                if (!atd.optBoolean(p + "CdFlag")) continue;
                if (i % 2 == 0) lateMinutes += atd.optInt(p + "CdDuration");
                else earlyMinutes += atd.optInt(p + "CdDuration");
            }
            for (int i = 0; i < times.size(); i++) out |= atd.optInt(PREFIXES[i] + "AtdType") == 3;
            if (lateMinutes > 0) late.put(new JSONObject().put("date", date).put("time", lateMinutes));
            if (earlyMinutes > 0) early.put(new JSONObject().put("date", date).put("time", earlyMinutes));
            if (out) outside.put(date);
        }
        JSONObject data = new JSONObject().put("workDays", counted(workDays)).put("record", counted(record))
                .put("late", counted(late)).put("leaveEarly", counted(early)).put("absent", counted(absent))
                .put("overTime", counted(new JSONArray())).put("outside", counted(outside))
                .put("businessTrip", counted(new JSONArray())).put("leave", counted(new JSONArray()));
        return CrmServer.ok().put("data", data);
    }

    private static JSONObject counted(JSONArray days) throws JSONException {
        return new JSONObject().put("count", days.length()).put("days", days);
    }

    private JSONObject calendar(CrmServer server, CrmServer.Request r) throws JSONException {
        JSONObject rule = rule(server, r.session.company);
        if (rule == null) return CrmServer.fail("未设置考勤规则");
        int year = (int) CrmServer.parseLong(r.param("year"), 0);
        int month = (int) CrmServer.parseLong(r.param("month"), 0);
        if (month < 1 || month > 12) return CrmServer.fail("月份不正确");
        JSONArray data = new JSONArray();
        for (Date day : daysUpToToday(year, month)) {
            boolean workDay = isWorkDay(rule, day);
            data.put(new JSONObject().put("atdDate", ymd(day)).put("attendanceCalendar", new JSONObject().put("isWorkDay", workDay))
                    .put("isEnableSupplementApply", rule.optBoolean("isEnableSupplementApply"))
                    .put("workDuration", workHours(nodeTimes(rule)))
                    .put("atdData", workDay ? nodes(server, r.session.company, r.session.empId, rule, ymd(day)) : new JSONArray()));
        }
        return CrmServer.ok().put("data", data);
    }

    private JSONObject supplement(CrmServer server, CrmServer.Request r) throws JSONException {
        JSONObject rule = rule(server, r.session.company);
        if (rule == null || !rule.optBoolean("isEnableSupplementApply")) return CrmServer.fail("未开启补卡");
        int index = (int) CrmServer.parseLong(r.param("time"), 0);
        String atdTime = r.param("atdTime");
        if (index < 1 || index > nodeTimes(rule).size() || atdTime.length() < 10) return CrmServer.fail("补卡节点不存在");
        if (applied(server, r.session.company, r.session.empId, atdTime.substring(0, 10), index)) return CrmServer.fail("已申请补卡");
        JSONObject apply = new JSONObject().put("id", server.store.newId()).put("empId", r.session.empId)
                .put("time", index).put("atdTime", atdTime).put("certifierId", r.param("certifierId"))
                .put("location", r.param("location")).put("remark", r.param("remark")).put("state", 1);
        server.store.table(r.session.company, "supplement_apply").add(apply);
        return CrmServer.ok().put("msg", "提交成功");
    }

    /** Today's nodes not yet clocked and still to come, each with its time. */
    private JSONObject reminders(CrmServer server, CrmServer.Request r) throws JSONException {
        JSONArray data = new JSONArray();
        JSONObject rule = rule(server, r.session.company);
        Date now = new Date();
        if (rule != null && isWorkDay(rule, now)) {
            JSONObject record = dayRecord(server, r.session.company, r.session.empId, ymd(now));
            List<String> times = nodeTimes(rule);
            for (int i = 0; i < times.size(); i++) {
                if (record != null && !record.optString(PREFIXES[i] + "AtdTime").isEmpty()) continue;
                if (minutes(times.get(i)) <= minutes(hm(now))) continue;
                boolean signIn = i % 2 == 0;
                data.put(new JSONObject().put("type", "atd_punch").put("isSignIn", signIn)
                        .put("date", serviceTime(at(now, times.get(i))))
                        .put("content", (signIn ? "上班打卡 " : "下班打卡 ") + times.get(i)));
            }
        }
        return CrmServer.ok().put("data", data);
    }

    // ------------------------------------------------------------------ browse by branch

    private JSONObject browse(CrmServer server, CrmServer.Request r) throws JSONException {
        JSONObject rule = rule(server, r.session.company);
        Date month;
        try {
            month = new SimpleDateFormat("yyyy-MM", Locale.ROOT).parse(r.param("searchDate"));
        } catch (ParseException e) {
            return CrmServer.fail("日期不正确");
        }
        Calendar c = Calendar.getInstance();
        c.setTime(month);
        List<Date> days = daysUpToToday(c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1);
        List<JSONObject> depts = server.store.table(r.session.company, "dept");
        JSONArray data = new JSONArray();
        for (JSONObject person : CrmStore.list(seed.optJSONObject("staff").optJSONArray(r.session.company))) {
            if (!r.param("branch").isEmpty() && !r.param("branch").equals(person.optString("branchId"))) continue;
            JSONObject row = new JSONObject().put("employee", new JSONObject().put("id", person.optLong("id")).put("name", person.optString("name")))
                    .put("dept", new JSONObject().put("name", person.optString("deptName")))
                    .put("branch", new JSONObject().put("name", name(depts, person.optString("branchId"))))
                    .put("yearMonth", r.param("searchDate"));
            for (Date day : days) {
                JSONObject atd = dayRecord(server, r.session.company, person.optLong("id"), ymd(day));
                if (atd != null && rule != null) row.put("day" + dayOfMonth(day), normal(atd, nodeTimes(rule)) ? 1 : 2);
            }
            data.put(row);
        }
        return CrmServer.ok().put("data", data);
    }

    /** Every node clocked, in place and on time. */
    private static boolean normal(JSONObject atd, List<String> times) {
        for (int i = 0; i < times.size(); i++) {
            String p = PREFIXES[i];
            if (atd.optString(p + "AtdTime").isEmpty() || atd.optBoolean(p + "CdFlag") || atd.optInt(p + "AtdType") == 3) return false;
        }
        return true;
    }

    private static String name(List<JSONObject> records, String id) {
        for (JSONObject record : records) {
            if (record.optString("id").equals(id)) return record.optString("name");
        }
        return "";
    }

    // ------------------------------------------------------------------ outworker clock-in

    private static JSONObject hwRecord(CrmServer server, CrmServer.Request r) {
        String today = ymd(new Date());
        for (JSONObject record : server.store.table(r.session.company, "atd_data")) {
            if (record.optBoolean("isHw") && record.optLong("empId") == r.session.empId && today.equals(record.optString("atdDate"))) {
                return record;
            }
        }
        return null;
    }

    private JSONObject outworkerState(CrmServer server, CrmServer.Request r) throws JSONException {
        JSONObject record = hwRecord(server, r);
        return CrmServer.ok().put("signIn", record != null).put("signOut", record != null && record.has("secondAtdTime"))
                .put("id", record == null ? 0 : record.optLong("id"));
    }

    private JSONObject outworkerGoToWork(CrmServer server, CrmServer.Request r) throws JSONException {
        if (hwRecord(server, r) != null) return CrmServer.fail("今天已打过上班卡");
        if (parseDouble(r.param("firstLatitude")) == 0 || parseDouble(r.param("firstLongtitude")) == 0) return CrmServer.fail("没有位置信息");
        JSONObject record = new JSONObject().put("id", server.store.newId()).put("isHw", true).put("empId", r.session.empId)
                .put("employee", employee(server, r)).put("atdDate", ymd(new Date())).put("dateCreated", serviceTime(new Date()));
        hwFields(record, r, "first");
        server.store.table(r.session.company, "atd_data").add(record);
        return CrmServer.ok().put("msg", "打卡成功").put("id", record.optLong("id"));
    }

    private JSONObject outworkerGoOffWork(CrmServer server, CrmServer.Request r) throws JSONException {
        JSONObject record = hwRecord(server, r);
        if (record == null || !record.optString("id").equals(r.param("id"))) return CrmServer.fail("没有上班打卡记录");
        if (record.has("secondAtdTime")) return CrmServer.fail("今天已打过下班卡");
        if (parseDouble(r.param("secondLatitude")) == 0 || parseDouble(r.param("secondLongtitude")) == 0) return CrmServer.fail("没有位置信息");
        hwFields(record, r, "second");
        return CrmServer.ok().put("msg", "打卡成功");
    }

    private static void hwFields(JSONObject record, CrmServer.Request r, String p) throws JSONException {
        record.put(p + "AtdTime", serviceTime(new Date())).put(p + "Latitude", parseDouble(r.param(p + "Latitude")))
                .put(p + "Longtitude", parseDouble(r.param(p + "Longtitude"))).put(p + "Location", r.param(p + "Location"))
                .put(p + "Photo", r.param(p + "Photo")).put(p + "Remark", r.param(p + "Remark"));
    }

    // ------------------------------------------------------------------ shift clock-in

    /** The seeded schedule of the caller's company: group id, name, points, and the shifts of each day by rotation. */
    private JSONObject schedule(CrmServer.Request r) {
        return seed.optJSONObject("schedule").optJSONObject(r.session.company);
    }

    /** The shifts (atd_time_set records) scheduled on [date]: the rotation's entry for its day of the month. */
    private List<JSONObject> shiftsOn(CrmServer server, CrmServer.Request r, Date date) {
        List<JSONObject> shifts = new ArrayList<>();
        JSONObject schedule = schedule(r);
        if (schedule == null) return shifts;
        JSONArray rotation = schedule.optJSONArray("rotation");
        JSONArray ids = rotation.optJSONArray((dayOfMonth(date) - 1) % rotation.length());
        for (int i = 0; ids != null && i < ids.length(); i++) {
            for (JSONObject timeSet : server.store.table(r.session.company, "atd_time_set")) {
                if (timeSet.optLong("id") == ids.optLong(i)) shifts.add(timeSet);
            }
        }
        return shifts;
    }

    private static JSONObject shiftRecord(CrmServer server, CrmServer.Request r, String ymd, String timeSetId) {
        for (JSONObject record : server.store.table(r.session.company, "atd_schedule_data")) {
            if (record.optLong("empId") == r.session.empId && ymd.equals(record.optString("atdScheduleDate"))
                    && timeSetId.equals(record.optString("timeSetId"))) {
                return record;
            }
        }
        return null;
    }

    /** One day of the schedule with its shifts and the caller's clock-ins, as SchedulingAttendanceAtdModel reads it. */
    private JSONObject shiftDay(CrmServer server, CrmServer.Request r, Date date) throws JSONException {
        JSONObject schedule = schedule(r);
        JSONArray timeSets = new JSONArray();
        for (JSONObject timeSet : shiftsOn(server, r, date)) {
            JSONObject shift = new JSONObject().put("timeSet", new JSONObject().put("id", timeSet.optLong("id"))
                            .put("name", timeSet.optString("name")).put("isEndTimeNextDay", timeSet.optBoolean("isEndTimeNextDay")))
                    .put("sinWorkTime", timeSet.optString("startTime")).put("soutWorkTime", timeSet.optString("endTime"))
                    .put("sinAtdState", 1).put("soutAtdState", 1);
            JSONObject record = shiftRecord(server, r, ymd(date), timeSet.optString("id"));
            if (record != null) {
                for (java.util.Iterator<String> it = record.keys(); it.hasNext(); ) {
                    String key = it.next();
                    if (key.startsWith("sin") || key.startsWith("sout")) shift.put(key, record.get(key));
                }
            }
            timeSets.put(shift);
        }
        return new JSONObject().put("id", schedule.optLong("id")).put("name", schedule.optString("name"))
                .put("havePictures", schedule.optInt("havePictures")).put("date", ymd(date))
                .put("atdLocus", schedule.optJSONArray("atdLocus")).put("timeSets", timeSets);
    }

    private static Date dateOf(CrmServer.Request r) {
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set((int) CrmServer.parseLong(r.param("year"), 0), (int) CrmServer.parseLong(r.param("month"), 1) - 1,
                (int) CrmServer.parseLong(r.param("day"), 1));
        return c.getTime();
    }

    /** The day before, with only its shifts that end the next day (a night shift of yesterday ends today; none: no shifts), and the asked day. */
    private JSONObject shiftDays(CrmServer server, CrmServer.Request r) throws JSONException {
        if (schedule(r) == null) return CrmServer.fail("未排班");
        Date day = dateOf(r);
        Calendar c = Calendar.getInstance();
        c.setTime(day);
        c.add(Calendar.DAY_OF_MONTH, -1);
        JSONObject yesterday = shiftDay(server, r, c.getTime());
        JSONArray nightShifts = new JSONArray();
        for (JSONObject shift : CrmStore.list(yesterday.optJSONArray("timeSets"))) {
            if (shift.optJSONObject("timeSet").optBoolean("isEndTimeNextDay")) nightShifts.put(shift);
        }
        yesterday.put("timeSets", nightShifts);
        return CrmServer.ok().put("data", new JSONArray().put(yesterday).put(shiftDay(server, r, day)));
    }

    private JSONObject shiftClockIn(CrmServer server, CrmServer.Request r) throws JSONException {
        JSONObject schedule = schedule(r);
        if (schedule == null || !schedule.optString("id").equals(r.param("atdScheduleGroupId"))) return CrmServer.fail("未排班");
        Date day;
        try {
            day = new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT).parse(r.param("atdScheduleDate"));
        } catch (ParseException e) {
            return CrmServer.fail("日期不正确");
        }
        JSONObject timeSet = null;
        for (JSONObject shift : shiftsOn(server, r, day)) {
            if (shift.optString("id").equals(r.param("timeSetId"))) timeSet = shift;
        }
        if (timeSet == null) return CrmServer.fail("当天没有该班次");
        double lat = parseDouble(r.param("latitude"));
        double lon = parseDouble(r.param("longtitude"));
        if (lat == 0 || lon == 0) return CrmServer.fail("没有位置信息");
        double outside = outsideBy(schedule.optJSONArray("atdLocus"), lat, lon);
        boolean sin = Boolean.parseBoolean(r.param("isSin"));
        String p = sin ? "sin" : "sout";
        JSONObject record = shiftRecord(server, r, ymd(day), timeSet.optString("id"));
        if (record != null && record.has(p + "AtdTime")) return CrmServer.fail("已打卡");
        if (record == null) {
            record = new JSONObject().put("id", server.store.newId()).put("empId", r.session.empId)
                    .put("atdScheduleDate", ymd(day)).put("timeSetId", timeSet.optString("id"));
            server.store.table(r.session.company, "atd_schedule_data").add(record);
        }
        Date now = new Date();
        Date due = at(day, timeSet.optString(sin ? "startTime" : "endTime"));
        if (!sin && timeSet.optBoolean("isEndTimeNextDay")) due = new Date(due.getTime() + 24L * 3600 * 1000);
        long off = sin ? now.getTime() - due.getTime() - 60000 : due.getTime() - now.getTime(); // one minute's grace to clock in
        record.put(p + "AtdState", 2).put(p + "AtdTime", hm(now)).put(p + "CdFlag", off > 0)
                .put(p + "CdDuration", off > 0 ? Math.max(1, off / 60000) : 0).put(p + "AtdType", outside >= 0 ? 3 : 1)
                .put(p + "Location", r.param("location")).put(p + "Latitude", r.param("latitude"))
                .put(p + "Longtitude", r.param("longtitude")).put(p + "Distance", outside >= 0 ? (int) outside : 0)
                .put(p + "Photo", r.param("photo")).put(p + "Remark", r.param("remark"));
        return CrmServer.ok().put("msg", "打卡成功");
    }

    private JSONObject shiftRemark(CrmServer server, CrmServer.Request r) throws JSONException {
        String p = Boolean.parseBoolean(r.param("isSin")) ? "sin" : "sout";
        JSONObject record = shiftRecord(server, r, r.param("atdScheduleDate"), r.param("timeSetId"));
        if (record == null || !record.has(p + "AtdTime")) return CrmServer.fail("尚未打卡");
        if (r.param("remark").trim().isEmpty()) return CrmServer.fail("说明不能为空");
        record.put(p + "Remark", r.param("remark"));
        return CrmServer.ok().put("msg", "提交成功");
    }

    /** Each day of the month with its shifts' names and times. */
    private JSONObject shiftMonth(CrmServer server, CrmServer.Request r) throws JSONException {
        if (schedule(r) == null) return CrmServer.fail("未排班");
        JSONArray data = new JSONArray();
        Calendar c = Calendar.getInstance();
        c.setTime(dateOf(r));
        int month = c.get(Calendar.MONTH);
        while (c.get(Calendar.MONTH) == month) {
            JSONArray timeSets = new JSONArray();
            for (JSONObject timeSet : shiftsOn(server, r, c.getTime())) {
                timeSets.put(new JSONObject().put("name", timeSet.optString("name")).put("isEndTimeNextDay", timeSet.optBoolean("isEndTimeNextDay"))
                        .put("startTime", timeSet.optString("startTime")).put("endTime", timeSet.optString("endTime")));
            }
            data.put(new JSONObject().put("date", ymd(c.getTime())).put("timeSets", timeSets));
            c.add(Calendar.DAY_OF_MONTH, 1);
        }
        return CrmServer.ok().put("data", data);
    }

    /** The ten days up to today (or to the asked month's end), newest first, with the clock-ins. */
    private JSONObject shiftRecords(CrmServer server, CrmServer.Request r) throws JSONException {
        if (schedule(r) == null) return CrmServer.fail("未排班");
        List<Date> days = daysUpToToday((int) CrmServer.parseLong(r.param("year"), 0), (int) CrmServer.parseLong(r.param("month"), 0));
        JSONArray data = new JSONArray();
        for (int i = days.size() - 1; i >= 0 && i >= days.size() - 10; i--) data.put(shiftDay(server, r, days.get(i)));
        return CrmServer.ok().put("data", data);
    }

    // ------------------------------------------------------------------ the old four-slot clock-in

    /** Today's record of the caller for the period (signPeriod 1 morning, 2 afternoon). */
    private static JSONObject signRecord(CrmServer server, CrmServer.Request r) {
        for (JSONObject record : server.store.table(r.session.company, "attendance_data")) {
            if (record.optLong("empId") == r.session.empId && ymd(new Date()).equals(record.optString("signDate"))
                    && record.optString("signPeriod").equals(r.param("signPeriod"))) {
                return record;
            }
        }
        return null;
    }

    private JSONObject signOn(CrmServer server, CrmServer.Request r) throws JSONException {
        if (parseDouble(r.param("signLatitude")) == 0 || parseDouble(r.param("signLongtitude")) == 0) return CrmServer.fail("没有位置信息");
        if (signRecord(server, r) != null) return CrmServer.fail("已签到");
        JSONObject record = new JSONObject().put("id", server.store.newId()).put("empId", r.session.empId)
                .put("employee", employee(server, r)).put("signDate", ymd(new Date()));
        for (String key : r.params.keySet()) {
            if (!"authToken".equals(key)) record.put(key, r.param(key));
        }
        long now = System.currentTimeMillis();
        record.put("signTime", now).put("dateCreated", serviceTime(new Date(now)));
        server.store.table(r.session.company, "attendance_data").add(record);
        return CrmServer.ok().put("msg", "签到成功").put("signOrSignOutDate", now).put("id", record.optLong("id"));
    }

    private JSONObject signOff(CrmServer server, CrmServer.Request r) throws JSONException {
        JSONObject record = signRecord(server, r);
        if (record == null) return CrmServer.fail("未签到");
        if (parseDouble(r.param("signOutLatitude")) == 0 || parseDouble(r.param("signOutLongtitude")) == 0) return CrmServer.fail("没有位置信息");
        for (String key : r.params.keySet()) {
            if (!"authToken".equals(key) && !"signType".equals(key)) record.put(key, r.param(key));
        }
        long now = System.currentTimeMillis();
        record.put("signOutTime", now);
        return CrmServer.ok().put("msg", "签退成功").put("signOrSignOutDate", now);
    }

    // ------------------------------------------------------------------ dates

    private static double parseDouble(String text) {
        try {
            return Double.parseDouble(text.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    static String ymd(Date date) {
        return new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT).format(date);
    }

    static String hm(Date date) {
        return new SimpleDateFormat("HH:mm", Locale.ROOT).format(date);
    }

    private static int dayOfMonth(Date date) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        return c.get(Calendar.DAY_OF_MONTH);
    }

    private static Date daysAgo(int days) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_MONTH, -days);
        return c.getTime();
    }

    /** [date]'s day at the time "HH:mm". */
    static Date at(Date date, String hm) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        c.set(Calendar.HOUR_OF_DAY, minutes(hm) / 60);
        c.set(Calendar.MINUTE, minutes(hm) % 60);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTime();
    }

    /** The start of [date]'s day in the app's service format (UTC). */
    private static String serviceDate(Date date) {
        return serviceTime(at(date, "00:00"));
    }

    static String serviceTime(Date date) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.ROOT);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(date);
    }
}
