// Stand-in for the CRM server that can't be had here: the endpoints of record lists and record detail: search, filter, pick, scan, batch operations, related lists.
package com.talvidor.crmv.server;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class RecordListRoutes implements CrmServer.Area {

    /** The numbers a virtual call can be bridged through (seed list.json), and who holds which: "company/empId/telB" -> number. */
    private final List<String> virtualNumbers = new ArrayList<>();
    private final Map<String, String> bridged = new LinkedHashMap<>();

    /** Adds the seed's Work-tab menus (list.json) and turns on virtual calls for the accounts it names. */
    @Override
    public void reset(CrmStore store) {
        JSONObject seed = (JSONObject) store.seed("list.json");
        JSONArray work = store.menus.optJSONArray("work");
        for (JSONObject menu : CrmStore.list(seed.optJSONArray("menus"))) work.put(menu);
        JSONObject accounts = seed.optJSONObject("virtualNumberAccounts");
        for (Iterator<String> it = accounts.keys(); it.hasNext(); ) {
            String company = it.next();
            JSONArray names = accounts.optJSONArray(company);
            for (JSONObject employee : store.table(company, "employee")) {
                for (int i = 0; i < names.length(); i++) {
                    if (names.optString(i).equals(employee.optString("account"))) {
                        try {
                            employee.put("enableVirtualNumber", true);
                        } catch (JSONException e) {
                            throw new IllegalStateException(e);
                        }
                    }
                }
            }
        }
        virtualNumbers.clear();
        JSONArray numbers = seed.optJSONArray("virtualNumbers");
        for (int i = 0; i < numbers.length(); i++) virtualNumbers.add(numbers.optString(i));
        bridged.clear();
    }

    @Override
    public Object route(CrmServer server, CrmServer.Request r) throws JSONException {
        switch (r.path) {
            case "base/judgeOptCondition":
                return judgeOptCondition(server, r);
            case "base/baseDelete":
                return baseDelete(server, r);
            case "base/batchEdit":
                return batchEdit(server, r);
            case "customer/fetch":
                return fetch(server, r);
            case "virtualNumber/callOnline":
                return callOnline(server, r);
            default:
                break;
        }
        int slash = r.path.lastIndexOf('/');
        if (slash <= 0) return null;
        String ctrl = r.path.substring(0, slash);
        String action = r.path.substring(slash + 1);
        switch (action) {
            case "list":
            case "commonList":
                return narrowedList(server, r, server.store.moduleOfPath(ctrl));
            case "receive":
                return settleTask(server, r, server.store.moduleOfPath(ctrl), "received");
            case "refuse":
                return settleTask(server, r, server.store.moduleOfPath(ctrl), "refused");
            default:
                return null;
        }
    }

    /** The ids of a request: a JSON array's text ("[1,2]"), a list's text ("[1, 2]") or one id. */
    static List<String> ids(String text) {
        List<String> ids = new ArrayList<>();
        for (String part : text.replace("[", "").replace("]", "").replace("\"", "").split(",")) {
            if (!part.trim().isEmpty()) ids.add(part.trim());
        }
        return ids;
    }

    private static JSONObject record(List<JSONObject> table, String id) {
        for (JSONObject record : table) {
            if (record.optString("id").equals(id)) return record;
        }
        return null;
    }

    private static JSONObject operation(CrmServer server, String moduleId, String optId) {
        JSONObject module = server.store.modules.optJSONObject(moduleId);
        JSONObject definition = module == null ? null : module.optJSONObject("definition");
        for (JSONObject operation : CrmStore.list(definition == null ? null : definition.optJSONArray("operation"))) {
            if (operation.optString("id").equals(optId)) return operation;
        }
        return null;
    }

    /**
     * Whether the operation's disable conditions hold for the stored record: groups are OR-ed,
     * the details of a group AND-ed (field `==` or `!=` value), as the app judges them locally.
     */
    private static boolean forbidden(JSONObject operation, JSONObject record) {
        if (operation == null || record == null) return false;
        for (JSONObject group : CrmStore.list(operation.optJSONArray("userOptConditions"))) {
            List<JSONObject> details = CrmStore.list(group.optJSONArray("userOptConditionDetail"));
            if (details.isEmpty()) continue;
            boolean all = true;
            for (JSONObject detail : details) {
                boolean equal = record.optString(detail.optString("fieldName")).equals(detail.optString("value"));
                if ("!=".equals(detail.optString("operator")) == equal) all = false;
            }
            if (all) return true;
        }
        return false;
    }

    /** base/judgeOptCondition: res true when the operation `optId` is forbidden for the stored record `id`. */
    private JSONObject judgeOptCondition(CrmServer server, CrmServer.Request r) throws JSONException {
        String moduleId = CrmStore.underline(r.param("moduleId"));
        JSONObject record = record(server.store.table(r.session.company, moduleId), r.param("id"));
        if (record == null) return CrmServer.fail("记录不存在");
        return CrmServer.ok().put("res", forbidden(operation(server, moduleId, r.param("optId")), record));
    }

    /** base/baseDelete: drops the records `ids` of `moduleId`; a record the delete operation forbids stops it. */
    private JSONObject baseDelete(CrmServer server, CrmServer.Request r) throws JSONException {
        String moduleId = CrmStore.underline(r.param("moduleId"));
        List<JSONObject> table = server.store.table(r.session.company, moduleId);
        List<JSONObject> doomed = new ArrayList<>();
        for (String id : ids(r.param("ids"))) {
            JSONObject record = record(table, id);
            if (record == null) return CrmServer.fail("记录不存在: " + id);
            if (forbidden(operation(server, moduleId, r.param("operationId")), record)) return CrmServer.fail("记录不可删除: " + id);
            doomed.add(record);
        }
        if (doomed.isEmpty()) return CrmServer.fail("请选择记录");
        table.removeAll(doomed);
        return CrmServer.ok().put("msg", "已删除" + doomed.size() + "条记录");
    }

    /** base/batchEdit: sets the sent fields (all but ids and the steering ones) on each record of `ids`. */
    private JSONObject batchEdit(CrmServer server, CrmServer.Request r) throws JSONException {
        String moduleId = CrmStore.underline(r.param("moduleId"));
        List<String> ids = ids(r.param("ids"));
        if (ids.isEmpty()) return CrmServer.fail("请选择记录");
        for (String id : ids) {
            if (record(server.store.table(r.session.company, moduleId), id) == null) return CrmServer.fail("记录不存在: " + id);
        }
        for (String id : ids) {
            CrmServer.Request one = new CrmServer.Request();
            one.session = r.session;
            for (Map.Entry<String, String> p : r.params.entrySet()) {
                if (!p.getKey().equals("ids")) one.params.put(p.getKey(), p.getValue());
            }
            one.params.put("id", id);
            server.update(one, moduleId);
        }
        return CrmServer.ok().put("msg", "已修改" + ids.size() + "条记录");
    }

    /** customer/fetch: the public customers `customers` become the caller's customers. */
    private JSONObject fetch(CrmServer server, CrmServer.Request r) throws JSONException {
        String from = CrmStore.underline(r.param("moduleId").isEmpty() ? "public_customer" : r.param("moduleId"));
        List<JSONObject> pool = server.store.table(r.session.company, from);
        List<JSONObject> claimed = new ArrayList<>();
        for (String id : ids(r.param("customers"))) {
            JSONObject record = record(pool, id);
            if (record == null) return CrmServer.fail("客户已被领取: " + id);
            claimed.add(record);
        }
        if (claimed.isEmpty()) return CrmServer.fail("请选择客户");
        pool.removeAll(claimed);
        for (JSONObject record : claimed) {
            record.put("ownerId", r.session.empId);
            server.store.table(r.session.company, "customer").add(record);
        }
        return CrmServer.ok().put("msg", "已领取" + claimed.size() + "个客户");
    }

    /** <module>/receive and <module>/refuse: a waiting task of the module becomes `status`, its handler the caller. */
    private JSONObject settleTask(CrmServer server, CrmServer.Request r, String moduleId, String status) throws JSONException {
        JSONObject task = record(server.store.table(r.session.company, moduleId), r.param("id"));
        if (task == null) return CrmServer.fail("任务不存在");
        if (!"waiting".equals(task.optString("status"))) return CrmServer.fail("任务已处理");
        task.put("status", status).put("handlerId", r.session.empId);
        return CrmServer.ok();
    }

    /**
     * virtualNumber/callOnline: the number the call to `telB` is bridged through (the caller keeps
     * the same one for the same number); optType 1 tells the app to dial it.
     */
    private JSONObject callOnline(CrmServer server, CrmServer.Request r) throws JSONException {
        JSONObject account = server.store.accountById(r.session.empId);
        if (account == null || !account.optBoolean("enableVirtualNumber")) return CrmServer.fail("未开通虚拟号码");
        String telB = r.param("telB");
        if (telB.isEmpty()) return CrmServer.fail("号码为空");
        String key = r.session.company + "/" + r.session.empId + "/" + telB;
        String telX = bridged.get(key);
        if (telX == null) {
            if (bridged.size() >= virtualNumbers.size()) return CrmServer.fail("没有空闲的虚拟号码");
            telX = virtualNumbers.get(bridged.size());
            bridged.put(key, telX);
        }
        return CrmServer.ok().put("telX", telX).put("telB", telB).put("optType", 1);
    }

    /**
     * A list narrowed by what the core list does not know: `searchValue` (contained, in any case, in one of the
     * module's fuzzy-search fields, `mohu`) and the quick switches `myAll` (the caller's own: `ownerId`, or the
     * employee the form's `owner` field holds), `expireComing` (warranty ended, or ending within 30 days) and
     * `dnj` (annual inspection, `inspectionDate`, past or within 30 days), and the filter panel's
     * `searchCondition` (a JSON array of conditions, all of which a record meets). Paged and sorted by the core list.
     * Null (the core list answers) when none is sent.
     */
    private JSONObject narrowedList(CrmServer server, CrmServer.Request r, String moduleId) throws JSONException {
        String searchValue = r.param("searchValue").trim();
        boolean mine = "true".equals(r.param("myAll"));
        boolean expiring = "true".equals(r.param("expireComing"));
        boolean inspecting = "true".equals(r.param("dnj"));
        List<JSONObject> conditions = CrmStore.list(r.param("searchCondition").isEmpty() ? null : new JSONArray(r.param("searchCondition")));
        if (searchValue.isEmpty() && !mine && !expiring && !inspecting && conditions.isEmpty()) return null;
        JSONObject module = server.store.modules.optJSONObject(moduleId);
        JSONArray mohu = module == null ? null : module.getJSONObject("definition").optJSONArray("mohu");
        String limit = LocalDate.now().plusDays(30).toString();
        List<JSONObject> table = server.store.table(r.session.company, moduleId);
        List<JSONObject> all = new ArrayList<>(table);
        List<JSONObject> kept = new ArrayList<>();
        for (JSONObject record : all) {
            boolean found = searchValue.isEmpty();
            for (int i = 0; mohu != null && i < mohu.length() && !found; i++) {
                found = contains(record.optString(mohu.optString(i)), searchValue);
            }
            JSONObject owner = record.optJSONObject("owner");
            long ownerId = owner != null ? owner.optLong("id") : record.optLong("owner", -1);
            if (mine && record.optLong("ownerId") != r.session.empId && ownerId != r.session.empId) found = false;
            if (expiring && (record.optString("expireDate").isEmpty() || record.optString("expireDate").compareTo(limit) > 0)) found = false;
            if (inspecting && (record.optString("inspectionDate").isEmpty() || record.optString("inspectionDate").compareTo(limit) > 0)) found = false;
            for (JSONObject condition : conditions) {
                if (!meets(record, condition)) found = false;
            }
            if (found) kept.add(record);
        }
        table.retainAll(kept);
        try {
            return server.list(r, moduleId);
        } finally {
            table.clear();
            table.addAll(all);
        }
    }

    /**
     * Whether the record meets one filter condition as the filter panel sends it: `in` (the value
     * or one of the values; "NULL" for empty), `eq`, `ilike` (Boolean: equal; Date, also with `eq`:
     * within the named range, e.g. THIS_MONTH, or from startDateFieldValue to endDateFieldValue for CUSTOM;
     * text: contains one of the comma-separated values, in any case). A name `x.id` the record lacks
     * reads the id of its object `x`, else `xId`.
     */
    static boolean meets(JSONObject record, JSONObject condition) {
        String name = condition.optString("searchFieldName");
        JSONObject linked = name.endsWith(".id") ? record.optJSONObject(name.substring(0, name.length() - 3)) : null;
        if (name.endsWith(".id") && !record.has(name)) name = name.substring(0, name.length() - 3) + "Id";
        String value = linked != null ? linked.optString("id") : record.optString(name);
        Object wanted = condition.opt("searchFieldValue");
        List<String> values = new ArrayList<>();
        if (wanted instanceof JSONArray) {
            for (int i = 0; i < ((JSONArray) wanted).length(); i++) values.add(((JSONArray) wanted).optString(i));
        } else {
            values.add(String.valueOf(wanted));
        }
        String dbType = condition.optString("dbType");
        switch (condition.optString("searchFieldOperation")) {
            case "in":
                return values.contains(value.isEmpty() ? "NULL" : value);
            case "eq":
                if (!dbType.endsWith("Date")) return values.contains(value);
                break;
            default:
                break;
        }
        if (dbType.endsWith("Boolean")) return String.valueOf(record.optBoolean(name)).equals(values.get(0));
        if (dbType.endsWith("Date")) {
            if (value.length() < 10) return false;
            LocalDate day = LocalDate.parse(value.substring(0, 10));
            LocalDate[] range = range(values.get(0), condition);
            return !day.isBefore(range[0]) && !day.isAfter(range[1]);
        }
        for (String part : values.get(0).split(",")) {
            if (contains(value, part) || ("NULL".equals(part) && value.isEmpty())) return true;
        }
        return false;
    }

    static boolean contains(String text, String part) {
        return text.toLowerCase(Locale.ROOT).contains(part.toLowerCase(Locale.ROOT));
    }

    /** The first and last day of a named date range (TODAY … LAST_YEAR), else of the condition's CUSTOM range. */
    static LocalDate[] range(String name, JSONObject condition) {
        LocalDate today = LocalDate.now();
        LocalDate from;
        LocalDate to;
        switch (name) {
            case "TODAY": from = today; to = today; break;
            case "TOMORROW": from = today.plusDays(1); to = from; break;
            case "YESTERDAY": from = today.minusDays(1); to = from; break;
            case "THIS_WEEK": from = today.minusDays(today.getDayOfWeek().getValue() - 1); to = from.plusDays(6); break;
            case "NEXT_WEEK": from = today.minusDays(today.getDayOfWeek().getValue() - 8); to = from.plusDays(6); break;
            case "LAST_WEEK": from = today.minusDays(today.getDayOfWeek().getValue() + 6); to = from.plusDays(6); break;
            case "THIS_MONTH": from = today.withDayOfMonth(1); to = from.plusMonths(1).minusDays(1); break;
            case "NEXT_MONTH": from = today.withDayOfMonth(1).plusMonths(1); to = from.plusMonths(1).minusDays(1); break;
            case "LAST_MONTH": from = today.withDayOfMonth(1).minusMonths(1); to = from.plusMonths(1).minusDays(1); break;
            case "THIS_YEAR": from = today.withDayOfYear(1); to = from.plusYears(1).minusDays(1); break;
            case "LAST_YEAR": from = today.withDayOfYear(1).minusYears(1); to = from.plusYears(1).minusDays(1); break;
            default:
                from = LocalDate.parse(condition.optString("startDateFieldValue", "0000-01-01").substring(0, 10));
                to = LocalDate.parse(condition.optString("endDateFieldValue", "9999-12-31").substring(0, 10));
                break;
        }
        return new LocalDate[]{from, to};
    }
}
