// Stand-in for the CRM server that can't be had here: the endpoints of the workflow audit: my tasks, a task's audit, the audit process, the 360° view.
package com.talvidor.crmv.server;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Workflow state seeded from audit.json: processes (steps, each with one assignee or candidates who
 * claim it, and the audit conditions), process instances (one per audited record; the running ones
 * get an open task at their step) and the finished steps (history). A task moves through its
 * process's steps as it is passed, rejected, rolled back, asked about, claimed or transferred, and
 * every finished step is added to the history. A record inserted later starts an instance of its
 * module's process. audit.json's menus are added to the Work tab's.
 */
final class AuditRoutes implements CrmServer.Area {

    private final List<JSONObject> processes = new ArrayList<>();
    private final List<JSONObject> instances = new ArrayList<>();
    private final List<JSONObject> history = new ArrayList<>();
    private final List<JSONObject> tasks = new ArrayList<>();
    private long nextTaskId;

    @Override
    public void reset(CrmStore store) {
        JSONObject seed = (JSONObject) store.seed("audit.json");
        for (JSONObject menu : CrmStore.list(seed.optJSONArray("menus"))) store.menus.optJSONArray("work").put(menu);
        processes.clear();
        instances.clear();
        history.clear();
        tasks.clear();
        processes.addAll(CrmStore.list(seed.optJSONArray("processes")));
        instances.addAll(CrmStore.list(seed.optJSONArray("instances")));
        history.addAll(CrmStore.list(seed.optJSONArray("history")));
        nextTaskId = 9001;
        try {
            for (JSONObject instance : instances) {
                if (!instance.optString("step").isEmpty()) {
                    JSONObject step = step(instance, instance.getString("step"));
                    open(store, instance, step, step.optLong("assignee"), instance.optString("createTime"));
                }
            }
        } catch (JSONException e) {
            throw new IllegalStateException("CRM stand-in: bad audit.json", e);
        }
    }

    @Override
    public Object route(CrmServer server, CrmServer.Request r) throws JSONException {
        switch (r.path) {
            case "myTaskWF/list":
                return myTasks(server, r);
            case "myTaskWF/getViewIdAndViewDataByTaskId":
                return taskView(server, r);
            case "myTaskWF/fetchAuditCondition":
                return auditCondition(r);
            case "myTaskWF/completeTask":
                return complete(server, r);
            case "myTaskWF/claimTasks":
                return claim(server, r, true);
            case "myTaskWF/unClaimTasks":
                return claim(server, r, false);
            case "myTaskWF/delegateTasks":
                return delegate(server, r);
            case "myHistoryTaskWF/list":
                return historyOf(server, r);
            case "process/searchProcessInstanceInfo":
                return instanceInfo(r);
            case "diagram-viewer/index.html":
                return diagram(r);
            case "dataModify/getViewId":
                return dataModifyView(server, r);
            default:
                return r.path.endsWith("/insert") ? insert(server, r) : null;
        }
    }

    /** A record inserted into a module that has a process of the caller's company starts an instance at its first step. */
    private JSONObject insert(CrmServer server, CrmServer.Request r) throws JSONException {
        String moduleId = server.store.moduleOfPath(r.path.substring(0, r.path.lastIndexOf('/')));
        for (JSONObject process : processes) {
            if (!process.getString("company").equals(r.session.company) || !process.getString("moduleId").equals(moduleId)) continue;
            r.params.put("auditState", "审核中");
            JSONObject answer = server.insert(r, moduleId);
            JSONObject instance = new JSONObject().put("company", r.session.company).put("processInstanceId", String.valueOf(server.store.newId()))
                    .put("process", process.getString("key")).put("recordId", answer.getLong("id"));
            instances.add(instance);
            JSONObject first = process.getJSONArray("steps").getJSONObject(0);
            open(server.store, instance, first, first.optLong("assignee"), now());
            return answer;
        }
        return null;
    }

    // ------------------------------------------------------------------ tasks

    /** The open tasks of the caller: assigned to them, or unclaimed with them among the candidates; newest first. */
    private JSONObject myTasks(CrmServer server, CrmServer.Request r) throws JSONException {
        List<JSONObject> mine = new ArrayList<>();
        for (int i = tasks.size() - 1; i >= 0; i--) {
            JSONObject task = tasks.get(i);
            if (task.getString("company").equals(r.session.company) && visibleTo(task, r.session.empId)) mine.add(task);
        }
        int total = mine.size();
        int start = (int) Math.max(0, CrmServer.parseLong(r.param("start"), 0));
        int limit = (int) Math.max(1, CrmServer.parseLong(r.param("limit"), 10));
        JSONArray data = new JSONArray();
        for (JSONObject task : mine.subList(Math.min(start, total), Math.min(start + limit, total))) {
            data.put(new JSONObject(task.toString()));
        }
        return CrmServer.ok().put("total", total).put("data", data);
    }

    private boolean visibleTo(JSONObject task, long empId) {
        long assignee = task.optLong("assignee");
        if (assignee != 0) return assignee == empId;
        JSONArray candidates = task.optJSONArray("candidates");
        for (int i = 0; candidates != null && i < candidates.length(); i++) {
            if (candidates.optLong(i) == empId) return true;
        }
        return false;
    }

    private JSONObject task(CrmServer.Request r, String id) {
        for (JSONObject task : tasks) {
            if (task.optString("id").equals(id) && task.optString("company").equals(r.session.company)) return task;
        }
        return null;
    }

    /** The task's record, in the module and view its process names. */
    private JSONObject taskView(CrmServer server, CrmServer.Request r) throws JSONException {
        JSONObject task = task(r, r.param("taskId"));
        if (task == null || !visibleTo(task, r.session.empId)) return CrmServer.fail("任务不存在或已被处理");
        JSONObject process = process(task.getString("process"));
        JSONObject record = record(server, r.session.company, process.getString("moduleId"), task.optLong("objectId"));
        if (record == null) return CrmServer.fail("任务的单据不存在");
        return CrmServer.ok().put("moduleId", process.getString("moduleId")).put("viewId", process.optString("viewId"))
                .put("viewData", CrmServer.publicCopy(record)).put("allowModify", process.optBoolean("allowModify"))
                .put("isQuestion", task.optLong("returnTo") != 0).put("questionStr", task.optString("question"));
    }

    /** dataModify/getViewId: the mobile edit view ("…MEdit") of `moduleId`, whose fields a change request edits. */
    private JSONObject dataModifyView(CrmServer server, CrmServer.Request r) throws JSONException {
        JSONObject module = server.store.modules.optJSONObject(CrmStore.underline(r.param("moduleId")));
        JSONArray views = module == null ? new JSONArray() : module.getJSONObject("definition").optJSONArray("view");
        for (int i = 0; views != null && i < views.length(); i++) {
            String viewId = views.getJSONObject(i).optString("viewId");
            if (viewId.toLowerCase().endsWith("medit")) return CrmServer.ok().put("viewId", viewId);
        }
        return CrmServer.fail("没有编辑视图");
    }

    /** The process's audit choices and the steps the task can go back to (those before its own). */
    private JSONObject auditCondition(CrmServer.Request r) throws JSONException {
        JSONObject task = task(r, r.param("taskId"));
        if (task == null || task.optLong("assignee") != r.session.empId) return CrmServer.fail("任务可能已被审核");
        JSONObject process = process(task.getString("process"));
        JSONArray back = new JSONArray();
        for (JSONObject step : CrmStore.list(process.getJSONArray("steps"))) {
            if (step.getString("activityId").equals(task.getString("activityId"))) break;
            back.put(new JSONArray().put(step.getString("activityId")).put(step.getString("name")));
        }
        return CrmServer.ok().put("condition", process.getJSONArray("condition")).put("rollBackUserTasks", back);
    }

    /**
     * Passes (the next step, or the end), rejects (the end), rolls back (to the chosen earlier step)
     * or asks another employee (who answers at the same step with answerComment, then it comes back)
     * the caller's task.
     */
    private JSONObject complete(CrmServer server, CrmServer.Request r) throws JSONException {
        JSONObject task = task(r, r.param("taskId"));
        if (task == null || task.optLong("assignee") != r.session.empId) return CrmServer.fail("任务已被处理或不属于你");
        JSONObject instance = instance(task.getString("processInstanceId"));
        JSONObject process = process(task.getString("process"));
        boolean answer = task.optLong("returnTo") != 0;
        String label = answer ? "回复" : label(process, r.param("audit_result_"));
        if (label == null) return CrmServer.fail("审核结果无效");
        JSONObject nextStep = null;
        long nextAssignee = 0;
        String comment = r.param("comment");
        if (answer) {
            // an answer to an inquiry: the step goes back to the one who asked
            nextStep = step(instance, task.getString("activityId"));
            nextAssignee = task.optLong("returnTo");
            comment = r.param("answerComment");
        } else if (label.equals("询问")) {
            JSONObject asked = store(server).accountById(CrmServer.parseLong(r.param("delegateEmployee"), -1));
            if (asked == null || !asked.optString("userId").equals(r.session.company)) return CrmServer.fail("询问对象不存在");
            nextStep = step(instance, task.getString("activityId"));
            nextAssignee = asked.getLong("id");
            comment = r.param("inquiryComment");
        } else if (label.equals("回退")) {
            nextStep = earlierStep(process, task.getString("activityId"), r.param("rollBackActivityId"));
            if (nextStep == null) return CrmServer.fail("回退节点无效");
            nextAssignee = nextStep.optLong("assignee");
        } else if (label.equals("通过")) {
            nextStep = stepAfter(process, task.getString("activityId"));
            if (nextStep != null) nextAssignee = nextStep.optLong("assignee");
        } else if (comment.isEmpty()) {
            return CrmServer.fail("请填写审批意见");
        }
        tasks.remove(task);
        addHistory(server, task, label, comment);
        if (task.optBoolean("joint")) return CrmServer.ok();
        if (nextStep != null) {
            JSONObject next = open(store(server), instance, nextStep, nextAssignee, now());
            if (label.equals("询问")) next.put("returnTo", r.session.empId).put("question", comment);
        } else {
            instance.remove("step");
            instance.put("result", label);
            JSONObject record = record(server, r.session.company, process.getString("moduleId"), task.optLong("objectId"));
            if (record != null) record.put("auditState", label.equals("通过") ? "已通过" : "未通过");
        }
        return CrmServer.ok();
    }

    /**
     * Claims unclaimed tasks for the caller, or hands the caller's claimed tasks back to the candidates.
     * The task ids come as taskIds, or as ids when a list's batch operation names this path as its submitUrl.
     */
    private JSONObject claim(CrmServer server, CrmServer.Request r, boolean claim) throws JSONException {
        List<JSONObject> chosen = new ArrayList<>();
        for (String id : ids(r.param("taskIds").isEmpty() ? r.param("ids") : r.param("taskIds"))) {
            JSONObject task = task(r, id);
            if (task == null) return CrmServer.fail("任务不存在或已被处理");
            long assignee = task.optLong("assignee");
            if (claim && assignee != 0 && assignee != r.session.empId) {
                return CrmServer.fail("任务已被" + nameOf(server, assignee) + "签收");
            }
            if (claim && assignee == 0 && !visibleTo(task, r.session.empId)) return CrmServer.fail("你不是该任务的候选人");
            if (!claim && (assignee != r.session.empId || task.optJSONArray("candidates") == null)) {
                return CrmServer.fail("只能退回自己签收的任务");
            }
            chosen.add(task);
        }
        for (JSONObject task : chosen) {
            task.put("assignee", claim ? r.session.empId : 0);
            task.put("assigneeName", claim ? nameOf(server, r.session.empId) : "");
        }
        return CrmServer.ok();
    }

    /** type 2 hands the caller's task to another employee; type 1 adds a joint audit of the same step for them. */
    private JSONObject delegate(CrmServer server, CrmServer.Request r) throws JSONException {
        JSONObject to = store(server).accountById(CrmServer.parseLong(r.param("delegateEmployee"), -1));
        if (to == null || !to.optString("userId").equals(r.session.company)) return CrmServer.fail("员工不存在");
        if (to.getLong("id") == r.session.empId) return CrmServer.fail("不能转给自己");
        for (String id : ids(r.param("taskIds"))) {
            JSONObject task = task(r, id);
            if (task == null || task.optLong("assignee") != r.session.empId) return CrmServer.fail("任务已被处理或不属于你");
            if ("1".equals(r.param("type"))) {
                JSONObject instance = instance(task.getString("processInstanceId"));
                open(store(server), instance, step(instance, task.getString("activityId")), to.getLong("id"), now()).put("joint", true);
            } else {
                addHistory(server, task, "转办", "→ " + to.optString("name"));
                task.put("assignee", to.getLong("id")).put("assigneeName", to.optString("name")).put("createTime", now());
            }
        }
        return CrmServer.ok();
    }

    // ------------------------------------------------------------------ the process

    /** The finished steps and the open tasks of the given process instances, in time order. */
    private JSONObject historyOf(CrmServer server, CrmServer.Request r) throws JSONException {
        List<String> ids = ids(r.param("processInstanceIds"));
        JSONArray data = new JSONArray();
        for (JSONObject done : history) {
            if (!ids.contains(done.getString("processInstanceId"))) continue;
            JSONObject instance = instance(done.getString("processInstanceId"));
            if (instance == null || !instance.getString("company").equals(r.session.company)) continue;
            JSONObject row = new JSONObject(done.toString());
            row.put("name", step(instance, done.getString("activityId")).getString("name"));
            row.put("assigneeName", nameOf(server, done.optLong("assignee")));
            data.put(row);
        }
        for (JSONObject task : tasks) {
            if (!ids.contains(task.getString("processInstanceId")) || !task.getString("company").equals(r.session.company)) continue;
            data.put(new JSONObject().put("id", task.get("id")).put("name", task.getString("name"))
                    .put("assigneeName", task.optString("assigneeName")).put("startTime", task.optString("createTime")));
        }
        return CrmServer.ok().put("total", data.length()).put("data", data);
    }

    /** A record's latest process instance, with the earlier ones of the same record. */
    private JSONObject instanceInfo(CrmServer.Request r) throws JSONException {
        JSONObject latest = null;
        JSONArray earlier = new JSONArray();
        for (JSONObject instance : instances) {
            if (!instance.getString("company").equals(r.session.company) || !instance.optString("recordId").equals(r.param("id"))) continue;
            if (!process(instance.getString("process")).getString("moduleId").equals(r.param("moduleId"))) continue;
            if (latest != null) earlier.put(latest.getString("processInstanceId"));
            latest = instance;
        }
        if (latest == null) return CrmServer.fail("该单据没有审核流程");
        return CrmServer.ok().put("processDefinitionId", process(latest.getString("process")).getString("processDefinitionId"))
                .put("processInstanceId", latest.getString("processInstanceId")).put("hisProcInstIds", earlier);
    }

    /** The chart page: the process's steps in order, each marked done, current or to come for the instance. */
    private CrmServer.Raw diagram(CrmServer.Request r) throws JSONException {
        JSONObject instance = instance(r.param("processInstanceId"));
        if (instance == null || !instance.getString("company").equals(r.session.company)) {
            throw new CrmServer.HttpFailure(404, "no such process instance");
        }
        JSONObject process = process(instance.getString("process"));
        StringBuilder html = new StringBuilder("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>")
                .append(process.getString("name")).append("</title></head><body><ol>");
        for (JSONObject step : CrmStore.list(process.getJSONArray("steps"))) {
            String state = "todo";
            for (JSONObject done : history) {
                if (done.getString("processInstanceId").equals(instance.getString("processInstanceId"))
                        && done.getString("activityId").equals(step.getString("activityId"))) state = "done";
            }
            if (step.getString("activityId").equals(instance.optString("step"))) state = "current";
            html.append("<li class=\"").append(state).append("\">").append(step.getString("name")).append("</li>");
        }
        html.append("</ol></body></html>");
        return new CrmServer.Raw("text/html;charset=UTF-8", html.toString().getBytes(StandardCharsets.UTF_8), null);
    }

    // ------------------------------------------------------------------ helpers

    /** A new open task of the instance at the step: for the assignee, or (assignee 0) for the step's candidates. */
    private JSONObject open(CrmStore store, JSONObject instance, JSONObject step, long assignee, String createTime) throws JSONException {
        JSONObject process = process(instance.getString("process"));
        JSONObject record = null;
        for (JSONObject candidate : store.table(instance.getString("company"), process.getString("moduleId"))) {
            if (candidate.optLong("id") == instance.optLong("recordId")) record = candidate;
        }
        JSONObject task = new JSONObject().put("id", nextTaskId++).put("company", instance.getString("company"))
                .put("process", process.getString("key")).put("processInstanceId", instance.getString("processInstanceId"))
                .put("activityId", step.getString("activityId")).put("name", step.getString("name"))
                .put("objectId", instance.optLong("recordId"))
                .put("description", process.getString("name") + ": " + (record == null ? "" : record.optString("name")))
                .put("createTime", createTime).put("assignee", assignee);
        JSONObject employee = assignee == 0 ? null : store.accountById(assignee);
        task.put("assigneeName", employee == null ? "" : employee.optString("name"));
        if (assignee == 0) task.put("candidates", step.getJSONArray("candidates"));
        instance.put("step", step.getString("activityId"));
        tasks.add(task);
        return task;
    }

    private void addHistory(CrmServer server, JSONObject task, String label, String comment) throws JSONException {
        history.add(new JSONObject().put("processInstanceId", task.getString("processInstanceId"))
                .put("activityId", task.getString("activityId")).put("assignee", task.optLong("assignee"))
                .put("startTime", task.optString("createTime")).put("endTime", now())
                .put("auditResult", label).put("comment", comment));
    }

    private static CrmStore store(CrmServer server) {
        return server.store;
    }

    private JSONObject record(CrmServer server, String company, String moduleId, long id) {
        for (JSONObject record : server.store.table(company, moduleId)) {
            if (record.optLong("id") == id) return record;
        }
        return null;
    }

    private static String nameOf(CrmServer server, long empId) {
        JSONObject employee = server.store.accountById(empId);
        return employee == null ? "" : employee.optString("name");
    }

    private JSONObject process(String key) {
        for (JSONObject process : processes) {
            if (process.optString("key").equals(key)) return process;
        }
        throw new IllegalStateException("no process " + key);
    }

    private JSONObject instance(String id) {
        for (JSONObject instance : instances) {
            if (instance.optString("processInstanceId").equals(id)) return instance;
        }
        return null;
    }

    private JSONObject step(JSONObject instance, String activityId) throws JSONException {
        for (JSONObject step : CrmStore.list(process(instance.getString("process")).getJSONArray("steps"))) {
            if (step.getString("activityId").equals(activityId)) return step;
        }
        throw new IllegalStateException("no step " + activityId);
    }

    private JSONObject stepAfter(JSONObject process, String activityId) throws JSONException {
        List<JSONObject> steps = CrmStore.list(process.getJSONArray("steps"));
        for (int i = 0; i < steps.size() - 1; i++) {
            if (steps.get(i).getString("activityId").equals(activityId)) return steps.get(i + 1);
        }
        return null;
    }

    private JSONObject earlierStep(JSONObject process, String activityId, String target) throws JSONException {
        for (JSONObject step : CrmStore.list(process.getJSONArray("steps"))) {
            if (step.getString("activityId").equals(activityId)) return null;
            if (step.getString("activityId").equals(target)) return step;
        }
        return null;
    }

    /** The label of an audit result value ("通过", "不通过", "回退", "询问"), or null for a value the process does not offer. */
    private static String label(JSONObject process, String value) throws JSONException {
        JSONArray condition = process.getJSONArray("condition");
        for (int i = 0; i < condition.length(); i++) {
            if (condition.getJSONArray(i).getString(0).equals(value)) return condition.getJSONArray(i).getString(1);
        }
        return null;
    }

    /** Task ids as the app sends them: "[9001,9002]", "9001" or "9001,9002". */
    private static List<String> ids(String text) {
        List<String> ids = new ArrayList<>();
        for (String id : text.replace("[", "").replace("]", "").replace("\"", "").split(",")) {
            if (!id.trim().isEmpty()) ids.add(id.trim());
        }
        return ids;
    }

    private static String now() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.ROOT);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date());
    }
}
