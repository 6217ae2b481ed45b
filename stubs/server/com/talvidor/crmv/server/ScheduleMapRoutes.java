// Stand-in for the CRM server that can't be had here: the endpoints of schedules, route plans, tracks, nearby customers and field visits.
package com.talvidor.crmv.server;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

final class ScheduleMapRoutes implements CrmServer.Area {

    /** schedule-places.json: company -> {radius (metres, the nearby search's default), sites (clock-in places), customers (id -> place)}. */
    private JSONObject places = new JSONObject();

    @Override
    public void reset(CrmStore store) {
        places = (JSONObject) store.seed("schedule-places.json");
        // The customers' places: the seed's coordinates and addresses put on the company's customer records.
        for (Iterator<String> c = places.keys(); c.hasNext(); ) {
            String company = c.next();
            JSONObject customers = places.optJSONObject(company).optJSONObject("customers");
            if (customers == null) continue;
            for (JSONObject customer : store.table(company, "customer")) {
                JSONObject place = customers.optJSONObject(customer.optString("id"));
                if (place == null) continue;
                for (Iterator<String> k = place.keys(); k.hasNext(); ) {
                    String key = k.next();
                    try {
                        customer.put(key, place.get(key));
                    } catch (JSONException e) {
                        throw new IllegalStateException(e);
                    }
                }
            }
        }
    }

    @Override
    public Object route(CrmServer server, CrmServer.Request r) throws JSONException {
        switch (r.path) {
            case "schedule/list":
                return schedules(server, r, false);
            case "schedule/summaryList":
                return schedules(server, r, true);
            case "schedule/insert":
                return insertSchedule(server, r);
            case "customerFollow/sendMobileCustomerFollowInfo":
                return visitsByDay(server, r);
            case "customer/nearBySearch":
                return nearby(server, r);
            case "locus/insert":
                return insertLocus(server, r);
            case "locus/detailInfoList":
                return locusStays(server, r);
            case "locus/getInfo":
                return locusPoints(server, r);
            case "atdLocus/sendMobileAtdLocusGroup":
                return CrmServer.ok().put("data", company(r).optJSONArray("sites") == null
                        ? new JSONArray() : company(r).getJSONArray("sites"));
            default:
                break;
        }
        int slash = r.path.lastIndexOf('/');
        if (slash <= 0) return null;
        String ctrl = r.path.substring(0, slash);
        switch (r.path.substring(slash + 1)) {
            case "signon":
                return sign(server, r, ctrl, 1);
            case "signout":
                return sign(server, r, ctrl, 2);
            case "getPhoto":
                return photos(server, r, ctrl);
            case "photo":
                return insertPhoto(server, r, ctrl);
            default:
                return null;
        }
    }

    private JSONObject company(CrmServer.Request r) {
        JSONObject company = places.optJSONObject(r.session.company);
        return company == null ? new JSONObject() : company;
    }

    // ------------------------------------------------------------------ dates

    private static SimpleDateFormat utc() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.ROOT);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format;
    }

    /** A date the app sends: ISO UTC, "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm" or "yyyy-M-d" (local); null when none. */
    static Date parseDate(String text) {
        if (text == null || text.trim().isEmpty()) return null;
        String value = text.trim();
        try {
            if (value.endsWith("Z")) return utc().parse(value);
        } catch (ParseException e) {
            return null;
        }
        for (String pattern : new String[]{"yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm", "yyyy-M-d"}) {
            try {
                SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.ROOT);
                if (pattern.equals("yyyy-M-d")) {
                    // "2024-2-31" (the schedule screen always asks up to day 31) is the month's last day.
                    String[] parts = value.split("-");
                    Calendar calendar = Calendar.getInstance();
                    calendar.clear();
                    calendar.set(Integer.parseInt(parts[0]), Integer.parseInt(parts[1]) - 1, 1);
                    int day = Math.min(Integer.parseInt(parts[2].trim()), calendar.getActualMaximum(Calendar.DAY_OF_MONTH));
                    calendar.set(Calendar.DAY_OF_MONTH, day);
                    return calendar.getTime();
                }
                format.setLenient(false);
                return format.parse(value);
            } catch (ParseException | RuntimeException e) {
                // next pattern
            }
        }
        return null;
    }

    private static Date dayEnd(Date day) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(day);
        calendar.set(Calendar.HOUR_OF_DAY, 23);
        calendar.set(Calendar.MINUTE, 59);
        calendar.set(Calendar.SECOND, 59);
        return calendar.getTime();
    }

    // ------------------------------------------------------------------ schedules

    private static long ownerOf(JSONObject record) {
        JSONObject owner = record.optJSONObject("owner");
        return owner != null ? owner.optLong("id") : record.optLong("owner");
    }

    /**
     * The schedules of `owner` (default: the caller) that start or end between `start` and the end
     * of `end`; the summary: those done (taskState 2), each showing its summary, relatedType 1 with
     * a customer, 2 without.
     */
    private JSONObject schedules(CrmServer server, CrmServer.Request r, boolean summary) throws JSONException {
        Date from = parseDate(r.param("start"));
        Date until = parseDate(r.param("end"));
        if (from == null || until == null) return CrmServer.fail("start and end are required");
        until = dayEnd(until);
        long owner = CrmServer.parseLong(r.param("owner"), r.session.empId);
        JSONArray data = new JSONArray();
        for (JSONObject record : server.store.table(r.session.company, "schedule")) {
            if (ownerOf(record) != owner) continue;
            if (summary && record.optInt("taskState") != 2) continue;
            Date start = parseDate(record.optString("planStartDate"));
            Date end = parseDate(record.optString("planEndDate"));
            boolean inPeriod = (start != null && !start.before(from) && !start.after(until))
                    || (end != null && !end.before(from) && !end.after(until));
            if (!inPeriod) continue;
            JSONObject copy = CrmServer.publicCopy(record);
            if (summary) {
                copy.put("subject", record.optString("summary", record.optString("subject")));
                copy.put("relatedType", record.optJSONObject("customer") != null ? 1 : 2);
            }
            data.put(copy);
        }
        return CrmServer.ok().put("total", data.length()).put("data", data);
    }

    /** A new schedule of the caller: a subject and a start are required; dates are kept in ISO UTC. */
    private JSONObject insertSchedule(CrmServer server, CrmServer.Request r) throws JSONException {
        if (r.param("subject").trim().isEmpty()) return CrmServer.fail("日程主题不能为空");
        Date start = parseDate(r.param("planStartDate"));
        if (start == null) return CrmServer.fail("开始时间不能为空");
        Date end = parseDate(r.param("planEndDate"));
        if (end != null && end.before(start)) return CrmServer.fail("结束时间不能早于开始时间");
        r.params.put("planStartDate", utc().format(start));
        r.params.put("planEndDate", utc().format(end == null ? start : end));
        JSONObject answer = server.insert(r, "schedule");
        JSONObject employee = server.store.accountById(r.session.empId);
        for (JSONObject record : server.store.table(r.session.company, "schedule")) {
            if (record.optLong("id") != answer.optLong("id")) continue;
            record.put("owner", new JSONObject().put("id", r.session.empId).put("name", employee == null ? "" : employee.optString("name")));
            record.put("taskState", 1);
        }
        return answer;
    }

    // ------------------------------------------------------------------ visits

    /** The caller's customer follow-ups of `year`-`month` by day: planned (followType 1) and temporary (2) counts. */
    private JSONObject visitsByDay(CrmServer server, CrmServer.Request r) throws JSONException {
        int year = (int) CrmServer.parseLong(r.param("year"), 0);
        int month = (int) CrmServer.parseLong(r.param("month"), 0);
        if (month < 1 || month > 12) return CrmServer.fail("month is required");
        Map<String, int[]> days = new java.util.TreeMap<>();
        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT);
        Calendar calendar = Calendar.getInstance();
        for (JSONObject follow : server.store.table(r.session.company, "customer_follow")) {
            if (ownerOf(follow) != r.session.empId) continue;
            Date date = parseDate(follow.optString("planDate"));
            if (date == null) continue;
            calendar.setTime(date);
            if (calendar.get(Calendar.YEAR) != year || calendar.get(Calendar.MONTH) + 1 != month) continue;
            int[] counts = days.computeIfAbsent(day.format(date), k -> new int[2]);
            counts[follow.optInt("followType") == 1 ? 0 : 1]++;
        }
        JSONArray data = new JSONArray();
        for (Map.Entry<String, int[]> entry : days.entrySet()) {
            data.put(new JSONObject().put("date", entry.getKey())
                    .put("planFollowCount", entry.getValue()[0]).put("temporaryFollowCount", entry.getValue()[1]));
        }
        return CrmServer.ok().put("data", data);
    }

    // ------------------------------------------------------------------ places

    /** Great-circle distance in metres. */
    static double distance(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLng = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 6371000 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    /** The company's customers within `radius` metres (default: the seed's) of `latitude`/`longitude`, nearest first. */
    private JSONObject nearby(CrmServer server, CrmServer.Request r) throws JSONException {
        double latitude;
        double longitude;
        try {
            latitude = Double.parseDouble(r.param("latitude"));
            longitude = Double.parseDouble(r.param("longitude"));
        } catch (NumberFormatException e) {
            return CrmServer.fail("没有定位");
        }
        double radius = r.param("radius").isEmpty() ? company(r).optDouble("radius", 3000) : Double.parseDouble(r.param("radius"));
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject customer : server.store.table(r.session.company, "customer")) {
            if (!customer.has("latitude") || !customer.has("longtitude")) continue;
            double d = distance(latitude, longitude, customer.optDouble("latitude"), customer.optDouble("longtitude"));
            if (d > radius) continue;
            found.add(new JSONObject().put("id", customer.opt("id")).put("name", customer.optString("name"))
                    .put("address", customer.optString("location")).put("latitude", customer.optDouble("latitude"))
                    .put("longitude", customer.optDouble("longtitude")).put("distance", Math.round(d)));
        }
        found.sort((a, b) -> Long.compare(a.optLong("distance"), b.optLong("distance")));
        return CrmServer.ok().put("data", CrmServer.array(found));
    }

    // ------------------------------------------------------------------ tracks

    /** A reported place of the caller, kept with its time (locusDate) as sent. */
    private JSONObject insertLocus(CrmServer server, CrmServer.Request r) throws JSONException {
        if (r.param("latitude").isEmpty() || r.param("longtitude").isEmpty()) return CrmServer.fail("没有定位");
        if (parseDate(r.param("locusDate")) == null) return CrmServer.fail("locusDate is required");
        r.params.put("employee", String.valueOf(r.session.empId));
        return server.insert(r, "locus");
    }

    /** The points of `employee` between `startDate` and `endDate`, in time order. */
    private List<JSONObject> pointsOf(CrmServer server, CrmServer.Request r) {
        Date from = parseDate(r.param("startDate"));
        Date until = parseDate(r.param("endDate"));
        String employee = r.param("employee").isEmpty() ? String.valueOf(r.session.empId) : r.param("employee");
        List<JSONObject> points = new ArrayList<>();
        for (JSONObject point : server.store.table(r.session.company, "locus")) {
            Date at = parseDate(point.optString("locusDate"));
            if (at == null || !point.optString("employee").equals(employee)) continue;
            if ((from != null && at.before(from)) || (until != null && at.after(until))) continue;
            points.add(point);
        }
        points.sort((a, b) -> parseDate(a.optString("locusDate")).compareTo(parseDate(b.optString("locusDate"))));
        return points;
    }

    /** The day's stays: consecutive points within 100 m of the stay's first point, with their first and last time. */
    private JSONObject locusStays(CrmServer server, CrmServer.Request r) throws JSONException {
        JSONArray data = new JSONArray();
        JSONObject stay = null;
        for (JSONObject point : pointsOf(server, r)) {
            String at = utc().format(parseDate(point.optString("locusDate")));
            if (stay != null && distance(stay.getDouble("latitude"), stay.getDouble("longtitude"),
                    point.optDouble("latitude"), point.optDouble("longtitude")) <= 100) {
                stay.put("lastTime", at);
                continue;
            }
            stay = new JSONObject().put("location", point.optString("location"))
                    .put("latitude", point.optDouble("latitude")).put("longtitude", point.optDouble("longtitude"))
                    .put("outOfWorkSpace", "true".equals(point.optString("outOfWorkSpace")))
                    .put("mac", point.optString("mac")).put("model", point.optString("model"))
                    .put("startTime", at).put("lastTime", at);
            data.put(stay);
        }
        return CrmServer.ok().put("total", data.length()).put("data", data);
    }

    /** The day's points in time order, paged by `start`/`limit`. */
    private JSONObject locusPoints(CrmServer server, CrmServer.Request r) throws JSONException {
        List<JSONObject> points = pointsOf(server, r);
        int start = (int) Math.max(0, CrmServer.parseLong(r.param("start"), 0));
        int limit = (int) Math.max(1, CrmServer.parseLong(r.param("limit"), 20));
        JSONArray data = new JSONArray();
        for (JSONObject point : points.subList(Math.min(start, points.size()), Math.min(start + limit, points.size()))) {
            data.put(new JSONObject().put("id", point.opt("id")).put("location", point.optString("location"))
                    .put("latitude", point.optDouble("latitude")).put("longtitude", point.optDouble("longtitude"))
                    .put("locusDate", utc().format(parseDate(point.optString("locusDate")))));
        }
        return CrmServer.ok().put("total", points.size()).put("data", data);
    }

    // ------------------------------------------------------------------ field visits

    private JSONObject recordRef(CrmServer server, CrmServer.Request r, String moduleId, String id) throws JSONException {
        for (JSONObject record : server.store.table(r.session.company, moduleId)) {
            if (record.optString("id").equals(id)) return new JSONObject().put("id", record.opt("id")).put("name", record.optString("name"));
        }
        return null;
    }

    /**
     * A sign-on (1) or sign-off (2) at a customer, kept as an outsite_record: it needs the place; a
     * sign-off needs the caller's open sign-on at that customer.
     */
    private JSONObject sign(CrmServer server, CrmServer.Request r, String ctrl, int kind) throws JSONException {
        // an empty place field is sent as 0, 0
        if (r.param("latitude").replaceAll("[0.]", "").isEmpty() || r.param("longtitude").replaceAll("[0.]", "").isEmpty()) return CrmServer.fail("没有定位");
        String hostModule = server.store.moduleOfPath(ctrl);
        String hostId = r.param(ctrl);
        JSONObject host = recordRef(server, r, hostModule, hostId);
        if (host == null) return CrmServer.fail("请选择客户");
        int last = 0;
        for (JSONObject record : server.store.table(r.session.company, "outsite_record")) {
            JSONObject of = record.optJSONObject(ctrl);
            if (record.optLong("createEmpId") == r.session.empId && of != null && of.optString("id").equals(hostId)) {
                last = record.optInt("actionKind");
            }
        }
        if (kind == 2 && last != 1) return CrmServer.fail("请先签到");
        if (kind == 1 && last == 1) return CrmServer.fail("已签到，请先签退");
        r.params.remove(ctrl);
        r.params.put("actionKind", String.valueOf(kind));
        JSONObject answer = server.insert(r, "outsite_record");
        for (JSONObject record : server.store.table(r.session.company, "outsite_record")) {
            if (record.optLong("id") == answer.optLong("id")) record.put(ctrl, host);
        }
        return answer.put("msg", kind == 1 ? "签到成功" : "签退成功");
    }

    /** data.photos: the photo records (outsite_record) of the host record `id`, newest first; `photos` is the record's files. */
    private JSONObject photos(CrmServer server, CrmServer.Request r, String ctrl) throws JSONException {
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject record : server.store.table(r.session.company, "outsite_record")) {
            if (!record.optString("actionKind").equals("3") || !record.optString(ctrl).equals(r.param("id"))) continue;
            JSONObject copy = CrmServer.publicCopy(record);
            copy.put("photos", record.optString("extendDocFile1", "[]"));
            copy.put("dateCreated", utc().format(parseDate(record.optString("createTime"))));
            found.add(copy);
        }
        java.util.Collections.reverse(found);
        return CrmServer.ok().put("data", new JSONObject().put("photos", CrmServer.array(found)));
    }

    /** A photo record of the host record named by the `ctrl` parameter. */
    private JSONObject insertPhoto(CrmServer server, CrmServer.Request r, String ctrl) throws JSONException {
        if (recordRef(server, r, server.store.moduleOfPath(ctrl), r.param(ctrl)) == null) return CrmServer.fail("记录不存在");
        r.params.put("actionKind", "3");
        return server.insert(r, "outsite_record");
    }
}
