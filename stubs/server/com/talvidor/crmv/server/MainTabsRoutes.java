// Stand-in for the CRM server that can't be had here: the endpoints of the main screen's tabs: workbench, messages, work menus, mine, version and web pages.
package com.talvidor.crmv.server;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The workbench's portal and its counters and charts (computed from the stored records), the
 * notices and bulletins with their read state, the Work tab's menus and banner, the app releases
 * and the web pages these screens open. Its configuration is seed/main.json.
 */
final class MainTabsRoutes implements CrmServer.Area {

    private JSONObject seed;
    /** Releases published (seed, then appVersion/insert), oldest first. */
    private final List<JSONObject> releases = new ArrayList<>();

    @Override
    public void reset(CrmStore store) {
        seed = (JSONObject) store.seed("main.json");
        releases.clear();
        releases.addAll(CrmStore.list(seed.optJSONArray("releases")));
        // The tree's departments are records of the dept module too, so a field that names one shows its name.
        JSONObject depts = seed.optJSONObject("depts");
        try {
            for (Iterator<String> c = depts.keys(); c.hasNext(); ) {
                String company = c.next();
                addDepts(store.table(company, "dept"), depts.getJSONArray(company));
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void addDepts(List<JSONObject> table, JSONArray nodes) throws JSONException {
        for (JSONObject node : CrmStore.list(nodes)) {
            table.add(new JSONObject().put("id", node.getLong("id")).put("name", node.getString("text")));
            addDepts(table, node.optJSONArray("children"));
        }
    }

    @Override
    public Object open(CrmServer server, CrmServer.Request r) throws JSONException {
        if (r.path.equals("appVersion/newApp")) return newestRelease(r);
        JSONObject pages = seed.optJSONObject("pages");
        if (pages != null && pages.has(r.path)) {
            return new CrmServer.Raw("text/html;charset=UTF-8", pages.getString(r.path).getBytes(StandardCharsets.UTF_8), null);
        }
        if (r.path.startsWith("main/images/")) return banner(r.path.substring("main/images/".length()));
        return null;
    }

    @Override
    public Object route(CrmServer server, CrmServer.Request r) throws JSONException {
        switch (r.path) {
            case "userPortal/mobileShowPortal": {
                // A web-page item's page is served here: its path becomes an address on this server.
                JSONArray portal = new JSONArray(seed.getJSONArray("portal").toString());
                for (JSONObject item : CrmStore.list(portal)) {
                    if (item.has("url") && !item.getString("url").contains("://")) item.put("url", server.baseUrl() + item.getString("url"));
                }
                return CrmServer.ok().put("data", portal);
            }
            case "report/agency":
                return counts(server, r, seed.getJSONArray("agency"), new JSONArray());
            case "report/workBrief":
                return counts(server, r, seed.getJSONArray("workBrief"), new JSONArray(r.param("searchCondition").isEmpty() ? "[]" : r.param("searchCondition")));
            case "report/monthStat":
                return monthStat(server, r);
            case "customUserPortal/fetchCustomUserPortalInfo":
                return customPortal(server, r);
            case "customUserPortal/commonList":
                return portalDetailList(server, r);
            case "aimPerformance/statAimPerformanceByMonthForPhone":
                return aimPerformance(server, r);
            case "base/statisticFunnelRanking":
                return funnel(server, r);
            case "saleTrend/index":
                return saleTrend(server, r);
            case "userField/moduleDoubleFieldList": {
                JSONObject fields = seed.getJSONObject("doubleFields");
                return CrmServer.ok().put("data", fields.optJSONArray(CrmStore.underline(r.param("moduleId"))) == null
                        ? new JSONArray() : fields.getJSONArray(CrmStore.underline(r.param("moduleId"))));
            }
            case "dept/getCurrAndSubDeptsTree":
                return deptTree(r.session.company);
            case "notify/list":
                return notices(server, r);
            case "notify/toRead":
                return toRead(server, r);
            case "bulletinReaders/list":
                return bulletins(server, r);
            case "bulletinReaders/view":
                return bulletinView(server, r);
            case "menu/wbwywork": {
                JSONArray menus = new JSONArray();
                for (JSONObject menu : CrmStore.list(server.store.menus.optJSONArray("work"))) menus.put(menu);
                for (JSONObject menu : CrmStore.list(seed.optJSONArray("menus"))) menus.put(menu);
                return menus;
            }
            case "menu/workImage":
                return workImages(server);
            case "appVersion/insert":
                return publish(r);
            default:
                return null;
        }
    }

    // ------------------------------------------------------------------ workbench

    private static String created(JSONObject record) {
        String date = record.optString("createTime");
        return date.isEmpty() ? record.optString("dateCreated") : date;
    }

    /** The departments under `deptId` (itself included); null for no department asked. */
    private Set<String> deptsUnder(String company, String deptId) throws JSONException {
        if (deptId.isEmpty()) return null;
        Set<String> result = new HashSet<>();
        collect(seed.getJSONObject("depts").optJSONArray(company), deptId, false, result);
        return result;
    }

    private static void collect(JSONArray nodes, String deptId, boolean inside, Set<String> into) {
        for (JSONObject node : CrmStore.list(nodes)) {
            boolean here = inside || node.optString("id").equals(deptId);
            if (here) into.add(node.optString("id"));
            collect(node.optJSONArray("children"), deptId, here, into);
        }
    }

    /** The records of a module that are the caller's open work: unread notices and bulletins, every other record. */
    private List<JSONObject> openWork(CrmServer server, CrmServer.Request r, String moduleId) {
        List<JSONObject> result = new ArrayList<>();
        for (JSONObject record : server.store.table(r.session.company, moduleId)) {
            if (moduleId.equals("notify") && (record.optLong("empId") != r.session.empId || record.optBoolean("isRead"))) continue;
            if (moduleId.equals("bulletin_readers") && (record.optLong("readerId") != r.session.empId || record.optBoolean("isRead"))) continue;
            result.add(record);
        }
        return result;
    }

    /** report/agency and report/workBrief: {moduleId, name, size} for each configured module (workBrief: meeting the `searchCondition` sent). */
    private JSONObject counts(CrmServer server, CrmServer.Request r, JSONArray config, JSONArray conditions) throws JSONException {
        JSONArray data = new JSONArray();
        for (JSONObject item : CrmStore.list(config)) {
            int size = 0;
            for (JSONObject record : openWork(server, r, item.getString("moduleId"))) {
                boolean meets = true;
                for (JSONObject condition : CrmStore.list(conditions)) meets &= RecordListRoutes.meets(record, condition);
                if (meets) size++;
            }
            data.put(new JSONObject().put("moduleId", item.getString("moduleId")).put("name", item.getString("name")).put("size", size));
        }
        return CrmServer.ok().put("data", data);
    }

    /** A condition on the date `field`: from `from` to `to`, as the filter panel sends a CUSTOM range. */
    private static JSONObject period(String field, LocalDate from, LocalDate to) throws JSONException {
        return new JSONObject().put("searchFieldName", field).put("searchFieldValue", "CUSTOM").put("dbType", "java.util.Date")
                .put("startDateFieldValue", from.toString()).put("endDateFieldValue", to.toString());
    }

    /**
     * {moduleId, name, size, proportion, upDown}: records of the range `searchParam` (THIS_MONTH unless sent) by the
     * item's `dateField` (else dateCreated), of the department asked, against the range as long before it.
     */
    private JSONObject monthStat(CrmServer server, CrmServer.Request r) throws JSONException {
        Set<String> depts = deptsUnder(r.session.company, r.param("deptId"));
        LocalDate[] range = RecordListRoutes.range(r.param("searchParam").isEmpty() ? "THIS_MONTH" : r.param("searchParam"), new JSONObject());
        long months = java.time.Period.between(range[0], range[1].plusDays(1)).toTotalMonths();
        LocalDate previous = months > 0 && range[0].plusMonths(months).equals(range[1].plusDays(1)) ? range[0].minusMonths(months)
                : range[0].minusDays(range[1].toEpochDay() - range[0].toEpochDay() + 1);
        JSONArray data = new JSONArray();
        for (JSONObject item : CrmStore.list(seed.getJSONArray("monthStat"))) {
            int now = 0;
            int before = 0;
            String field = item.optString("dateField", "dateCreated");
            for (JSONObject record : server.store.table(r.session.company, item.getString("moduleId"))) {
                if (depts != null && !depts.contains(record.optString("deptId"))) continue;
                if (RecordListRoutes.meets(record, period(field, range[0], range[1]))) now++;
                if (RecordListRoutes.meets(record, period(field, previous, range[0].minusDays(1)))) before++;
            }
            String proportion = before == 0 ? "" : Math.round(100.0 * (now - before) / before) + "%";
            data.put(new JSONObject().put("moduleId", item.getString("moduleId")).put("name", item.getString("name"))
                    .put("size", now).put("proportion", proportion).put("upDown", now >= before ? "up_arrow" : "down_arrow"));
        }
        return CrmServer.ok().put("data", data);
    }

    /** The records of a custom portal detail: its module's records matching its conditions (and department, date). */
    private List<JSONObject> detailRecords(CrmServer server, CrmServer.Request r, JSONObject detail) throws JSONException {
        Set<String> depts = deptsUnder(r.session.company, r.param("deptId"));
        String statSearchCond = detail.optString("statSearchCond");
        JSONArray conditions = new JSONArray(statSearchCond.isEmpty() ? "[]" : statSearchCond);
        // statDate names a range (TODAY …); with endDate it is the first day of a custom range
        boolean custom = !r.param("endDate").isEmpty();
        JSONObject dateCondition = new JSONObject().put("searchFieldName", detail.optString("statDateField"))
                .put("dbType", "java.util.Date").put("searchFieldValue", custom ? "CUSTOM" : r.param("statDate"))
                .put("startDateFieldValue", r.param("statDate")).put("endDateFieldValue", r.param("endDate"));
        String dateField = detail.optString("statDateField");
        List<JSONObject> result = new ArrayList<>();
        for (JSONObject record : server.store.table(r.session.company, detail.getString("mid"))) {
            boolean matches = depts == null || depts.contains(record.optString("deptId"));
            for (JSONObject condition : CrmStore.list(conditions)) {
                if (!record.optString(condition.optString("searchFieldName")).equals(condition.optString("searchFieldValue"))) matches = false;
            }
            if (!dateField.isEmpty() && !r.param("statDate").isEmpty() && !RecordListRoutes.meets(record, dateCondition)) matches = false;
            if (matches) result.add(record);
        }
        return result;
    }

    private JSONObject detailOf(String detailId) throws JSONException {
        JSONObject portals = seed.getJSONObject("customPortals");
        for (Iterator<String> it = portals.keys(); it.hasNext(); ) {
            for (JSONObject detail : CrmStore.list(portals.getJSONArray(it.next()))) {
                if (detail.optString("detailId").equals(detailId)) return detail;
            }
        }
        return null;
    }

    /**
     * customUserPortal/fetchCustomUserPortalInfo: for the portal (`userPortal`) each detail as
     * {mid, val, title, detailId, statSearchCond, statDateField} with val the records it counts;
     * a detail grouped by a field answers {name, data} per value instead (the ranking charts).
     */
    private JSONObject customPortal(CrmServer server, CrmServer.Request r) throws JSONException {
        JSONArray details = seed.getJSONObject("customPortals").optJSONArray(r.param("userPortal"));
        if (details == null) return CrmServer.fail("门户未配置: " + r.param("userPortal"));
        JSONArray data = new JSONArray();
        for (JSONObject detail : CrmStore.list(details)) {
            List<JSONObject> records = detailRecords(server, r, detail);
            if (!detail.optString("groupBy").isEmpty()) {
                Map<String, Integer> groups = new LinkedHashMap<>();
                for (JSONObject record : records) groups.merge(record.optString(detail.getString("groupBy")), 1, Integer::sum);
                for (Map.Entry<String, Integer> group : groups.entrySet()) {
                    data.put(new JSONObject().put("name", deptName(r.session.company, group.getKey())).put("data", group.getValue()));
                }
                continue;
            }
            data.put(new JSONObject().put("mid", detail.getString("mid")).put("val", records.size())
                    .put("title", detail.getString("title")).put("detailId", detail.getString("detailId"))
                    .put("statSearchCond", detail.optString("statSearchCond")).put("statDateField", detail.optString("statDateField"))
                    .put("proportion", ""));
        }
        return CrmServer.ok().put("data", data);
    }

    private String deptName(String company, String deptId) throws JSONException {
        List<JSONObject> nodes = CrmStore.list(seed.getJSONObject("depts").optJSONArray(company));
        while (!nodes.isEmpty()) {
            List<JSONObject> next = new ArrayList<>();
            for (JSONObject node : nodes) {
                if (node.optString("id").equals(deptId)) return node.optString("text");
                next.addAll(CrmStore.list(node.optJSONArray("children")));
            }
            nodes = next;
        }
        return deptId;
    }

    /** customUserPortal/commonList: the records a tapped counter stands for (`userPortalDetailId`), paged. */
    private JSONObject portalDetailList(CrmServer server, CrmServer.Request r) throws JSONException {
        JSONObject detail = detailOf(r.param("userPortalDetailId"));
        if (detail == null) return CrmServer.fail("门户明细不存在");
        List<JSONObject> records = detailRecords(server, r, detail);
        int start = (int) Math.max(0, CrmServer.parseLong(r.param("start"), 0));
        int limit = (int) Math.max(1, CrmServer.parseLong(r.param("limit"), 20));
        List<JSONObject> page = new ArrayList<>();
        for (JSONObject record : records.subList(Math.min(start, records.size()), Math.min(start + limit, records.size()))) {
            page.add(CrmServer.publicCopy(record));
        }
        return CrmServer.ok().put("total", records.size()).put("data", CrmServer.array(page));
    }

    /** The company's aims for the month, with the money of the chances won (followPhase 3) and of the payments received as done. */
    private JSONObject aimPerformance(CrmServer server, CrmServer.Request r) throws JSONException {
        JSONObject aims = seed.getJSONObject("aims").optJSONObject(r.session.company);
        if (aims == null) aims = new JSONObject();
        double won = 0;
        for (JSONObject chance : server.store.table(r.session.company, "sale_chance")) {
            if (chance.optString("followPhase").equals("3")) won += chance.optDouble("money", 0);
        }
        double paid = 0;
        for (JSONObject payment : server.store.table(r.session.company, "finance_income")) paid += payment.optDouble("money", 0);
        return CrmServer.ok().put("aimPerformance", new JSONObject()
                .put("aimOrderMoney", aims.optDouble("aimOrderMoney", 0)).put("aimOrderMoneyComplete", won)
                .put("aimPayMoney", aims.optDouble("aimPayMoney", 0)).put("aimPayMoneyComplete", paid));
    }

    /** base/statisticFunnelRanking: data.seriesObj, one {name, value, realValue, itemId} per stage: chances counted, or `statField` summed. */
    private JSONObject funnel(CrmServer server, CrmServer.Request r) throws JSONException {
        String group = r.param("groupField").isEmpty() ? "followPhase" : r.param("groupField");
        JSONObject phases = seed.getJSONObject("phases");
        JSONArray series = new JSONArray();
        for (Iterator<String> it = phases.keys(); it.hasNext(); ) {
            String phase = it.next();
            double value = 0;
            for (JSONObject chance : server.store.table(r.session.company, CrmStore.underline(r.param("moduleId")))) {
                if (!chance.optString(group).equals(phase)) continue;
                value += r.param("statField").isEmpty() ? 1 : chance.optDouble(r.param("statField"), 0);
            }
            series.put(new JSONObject().put("name", phases.getString(phase)).put("value", value).put("realValue", value)
                    .put("itemId", Integer.parseInt(phase)));
        }
        return CrmServer.ok().put("data", new JSONObject().put("seriesObj", series));
    }

    /**
     * saleTrend/index: per month of the year `saleTrendTime`, the records of `saleTrendType` created
     * (counted; a type ending in "_money" sums the money of contract orders or payments), of the
     * department `deptId` (with its sub-departments when `isContain` is true).
     */
    private JSONObject saleTrend(CrmServer server, CrmServer.Request r) throws JSONException {
        Set<String> depts = deptsUnder(r.session.company, r.param("deptId"));
        if (depts != null && r.param("isContain").equals("false")) depts.retainAll(java.util.Collections.singleton(r.param("deptId")));
        String type = r.param("saleTrendType").isEmpty() ? "customer" : r.param("saleTrendType");
        boolean money = type.endsWith("_money");
        String moduleId = type.equals("pay_money") ? "finance_income" : type.replace("_money", "");
        String year = r.param("saleTrendTime").isEmpty() ? String.valueOf(LocalDate.now().getYear()) : r.param("saleTrendTime");
        JSONArray data = new JSONArray();
        for (int m = 1; m <= 12; m++) {
            String prefix = year + "-" + (m < 10 ? "0" : "") + m;
            double value = 0;
            for (JSONObject record : server.store.table(r.session.company, moduleId)) {
                if (depts != null && !depts.contains(record.optString("deptId"))) continue;
                if (created(record).startsWith(prefix)) value += money ? record.optDouble("money", 0) : 1;
            }
            data.put(new JSONObject().put("name", String.valueOf(m)).put("data", value));
        }
        return CrmServer.ok().put("data", data);
    }

    /** dept/getCurrAndSubDeptsTree: a JSON array of {id, text, leaf, children}. */
    private JSONArray deptTree(String company) throws JSONException {
        return tree(seed.getJSONObject("depts").optJSONArray(company));
    }

    private static JSONArray tree(JSONArray nodes) throws JSONException {
        JSONArray result = new JSONArray();
        for (JSONObject node : CrmStore.list(nodes)) {
            JSONArray children = tree(node.optJSONArray("children"));
            result.put(new JSONObject().put("id", node.optString("id")).put("text", node.optString("text"))
                    .put("leaf", children.length() == 0).put("children", children));
        }
        return result;
    }

    // ------------------------------------------------------------------ messages

    private static boolean wantsUnread(CrmServer.Request r) throws JSONException {
        if (r.param("agency").equals("true")) return true;
        String conditions = r.param("searchCondition");
        if (conditions.isEmpty()) return false;
        for (JSONObject condition : CrmStore.list(new JSONArray(conditions))) {
            if (condition.optString("searchFieldName").equals("isRead") && condition.optString("searchFieldValue").equals("false")) return true;
        }
        return false;
    }

    /** The caller's notices or bulletins (`owner` field), unread only when asked, of one `bulletin` when sent, newest first, paged. */
    private JSONObject ownList(CrmServer server, CrmServer.Request r, String moduleId, String owner) throws JSONException {
        boolean unread = wantsUnread(r);
        List<JSONObject> mine = new ArrayList<>();
        for (JSONObject record : server.store.table(r.session.company, moduleId)) {
            JSONObject bulletin = record.optJSONObject("bulletin");
            if (!r.param("bulletin").isEmpty() && (bulletin == null || !bulletin.optString("id").equals(r.param("bulletin")))) continue;
            if (record.optLong(owner) == r.session.empId && !(unread && record.optBoolean("isRead"))) mine.add(record);
        }
        mine.sort((a, b) -> b.optString("dateCreated").compareTo(a.optString("dateCreated")));
        int start = (int) Math.max(0, CrmServer.parseLong(r.param("start"), 0));
        int limit = (int) Math.max(1, CrmServer.parseLong(r.param("limit"), 20));
        List<JSONObject> page = new ArrayList<>();
        for (JSONObject record : mine.subList(Math.min(start, mine.size()), Math.min(start + limit, mine.size()))) {
            page.add(CrmServer.publicCopy(record));
        }
        return CrmServer.ok().put("total", mine.size()).put("data", CrmServer.array(page));
    }

    private JSONObject notices(CrmServer server, CrmServer.Request r) throws JSONException {
        return ownList(server, r, "notify", "empId");
    }

    private JSONObject bulletins(CrmServer server, CrmServer.Request r) throws JSONException {
        return ownList(server, r, "bulletin_readers", "readerId");
    }

    /** notify/toRead: `ids`, a JSON array, of the caller's notices are marked read. */
    private JSONObject toRead(CrmServer server, CrmServer.Request r) throws JSONException {
        Set<String> ids = new HashSet<>();
        JSONArray sent = new JSONArray(r.param("ids").isEmpty() ? "[]" : r.param("ids"));
        for (int i = 0; i < sent.length(); i++) ids.add(sent.get(i).toString());
        int marked = 0;
        for (JSONObject notify : server.store.table(r.session.company, "notify")) {
            if (ids.contains(notify.optString("id")) && notify.optLong("empId") == r.session.empId) {
                notify.put("isRead", true);
                marked++;
            }
        }
        return marked == 0 ? CrmServer.fail("通知不存在") : CrmServer.ok();
    }

    /** bulletinReaders/view: the caller's reader row `id` is marked read; data is the row. */
    private JSONObject bulletinView(CrmServer server, CrmServer.Request r) throws JSONException {
        for (JSONObject reader : server.store.table(r.session.company, "bulletin_readers")) {
            if (reader.optString("id").equals(r.param("id")) && reader.optLong("readerId") == r.session.empId) {
                reader.put("isRead", true);
                return CrmServer.ok().put("data", CrmServer.publicCopy(reader));
            }
        }
        return CrmServer.fail("公告不存在");
    }

    // ------------------------------------------------------------------ work tab, versions

    /** menu/workImage: image1..image4 as {filePath, url}, the pictures served under main/images/. */
    private JSONObject workImages(CrmServer server) throws JSONException {
        JSONObject result = CrmServer.ok();
        List<JSONObject> images = CrmStore.list(seed.optJSONArray("workImage"));
        for (int i = 0; i < images.size() && i < 4; i++) {
            result.put("image" + (i + 1), new JSONObject().put("filePath", server.baseUrl() + "main/images/" + images.get(i).getString("file"))
                    .put("url", images.get(i).optString("url")));
        }
        return result;
    }

    /** A banner picture named in the seed: a plain PNG. */
    private Object banner(String name) throws JSONException {
        for (JSONObject image : CrmStore.list(seed.optJSONArray("workImage"))) {
            if (!image.optString("file").equals(name)) continue;
            BufferedImage picture = new BufferedImage(64, 24, BufferedImage.TYPE_INT_RGB);
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            try {
                ImageIO.write(picture, "png", png);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            return new CrmServer.Raw("image/png", png.toByteArray(), name);
        }
        return null;
    }

    /** Compares dotted versions part by part as numbers: 1.10.0 is after 1.9.2. */
    private static int compareVersions(String a, String b) {
        String[] x = a.split("\\.");
        String[] y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int c = Long.compare(i < x.length ? CrmServer.parseLong(x[i], 0) : 0, i < y.length ? CrmServer.parseLong(y[i], 0) : 0);
            if (c != 0) return c;
        }
        return 0;
    }

    /** appVersion/newApp: the highest version released for the `edition` and `platform` asked. */
    private JSONObject newestRelease(CrmServer.Request r) throws JSONException {
        JSONObject newest = null;
        for (JSONObject release : releases) {
            if (!release.optString("edition").equals(r.param("edition")) || !release.optString("platform").equals(r.param("platform"))) continue;
            if (newest == null || compareVersions(release.getString("version"), newest.getString("version")) > 0) newest = release;
        }
        if (newest == null) return CrmServer.fail("没有发布的版本");
        return CrmServer.ok().put("data", new JSONObject().put("version", newest.getString("version")).put("remark", newest.optString("remark")));
    }

    /** appVersion/insert: publishes a release (edition, platform, version, remark). */
    private JSONObject publish(CrmServer.Request r) throws JSONException {
        if (r.param("version").isEmpty()) return CrmServer.fail("版本号不能为空");
        releases.add(new JSONObject().put("edition", r.param("edition")).put("platform", r.param("platform"))
                .put("version", r.param("version")).put("remark", r.param("remark")));
        return CrmServer.ok();
    }
}
