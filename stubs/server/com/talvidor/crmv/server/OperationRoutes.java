// Stand-in for the CRM server that can't be had here: the endpoints of a record's operations, print templates and logistics tracking.
package com.talvidor.crmv.server;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class OperationRoutes implements CrmServer.Area {

    /** operation.json: applyLimit (pool customers one employee may hold), tracking ("company:number" -> steps). */
    private JSONObject seed = new JSONObject();

    @Override
    public void reset(CrmStore store) {
        seed = (JSONObject) store.seed("operation.json");
        // A web page operation (outPage) whose address is a path is served here: it becomes an address on this server.
        for (Iterator<String> it = store.modules.keys(); it.hasNext(); ) {
            JSONObject definition = store.modules.optJSONObject(it.next()).optJSONObject("definition");
            for (JSONObject operation : CrmStore.list(definition == null ? null : definition.optJSONArray("operation"))) {
                String url = operation.optString("submitUrl");
                if ("outPage".equals(operation.optString("optType")) && !url.isEmpty() && !url.contains("://")) {
                    try {
                        operation.put("submitUrl", store.baseUrl + url);
                    } catch (JSONException e) {
                        throw new IllegalStateException(e);
                    }
                }
            }
        }
    }

    /** A record's web page (its session by `token`), and the print preview host's page (furl) and PDF (info=2) of an uploaded file. */
    @Override
    public Object open(CrmServer server, CrmServer.Request r) throws JSONException {
        if (r.path.endsWith("/page")) return page(server, r);
        if (!r.path.isEmpty() || r.param("furl").isEmpty()) return null;
        String furl = r.param("furl");
        int at = furl.lastIndexOf("upload/");
        CrmServer.Raw file = at < 0 ? null : server.uploads.get(furl.substring(at + "upload/".length()));
        if (file == null) throw new CrmServer.HttpFailure(404, "no such file: " + furl);
        String text = text(file);
        if ("2".equals(r.param("info"))) return new CrmServer.Raw("application/pdf", pdf(text), file.name + ".pdf");
        String html = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + file.name + "</title></head><body><pre>"
                + text.replace("&", "&amp;").replace("<", "&lt;") + "</pre></body></html>";
        return new CrmServer.Raw("text/html;charset=UTF-8", html.getBytes(StandardCharsets.UTF_8), null);
    }

    @Override
    public Object route(CrmServer server, CrmServer.Request r) throws JSONException {
        switch (r.path) {
            case "publicCustomer/validateAllocateOrApplyLimit":
                return validateLimit(server, r);
            case "publicCustomer/apply":
                return apply(server, r);
            case "publicCustomer/applyAudit":
                return applyAudit(server, r);
            case "publicCustomer/allocation":
                return allocation(server, r);
            case "publicCustomer/recover":
                return recover(server, r);
            case "customer/searchTransferObj":
                return transferObjects(server);
            case "base/getViewIdAndViewData":
                return viewAndData(server, r);
            case "printModel/list":
                return printModels(server, r);
            case "base/replacePrintModel":
                return replacePrintModel(server, r);
            case "base/callKuaiDi100":
                return tracking(r);
            case "transportLocus/list":
                return transportLocus(server, r);
            default:
                break;
        }
        int slash = r.path.lastIndexOf('/');
        if (slash > 0) {
            String module = server.store.moduleOfPath(r.path.substring(0, slash));
            switch (r.path.substring(slash + 1)) {
                case "transfer":
                    return transfer(server, r, module);
                case "detailToTask":
                    return "install_task".equals(module) ? detailToTask(server, r) : null;
                case "depart":
                case "reach":
                case "signon":
                case "signout":
                case "complete":
                case "allocate":
                    return "install_task".equals(module) ? installStep(server, r, r.path.substring(slash + 1)) : null;
                default:
                    break;
            }
        }
        return null;
    }

    // ------------------------------------------------------------------ helpers

    /** "[1,2]", "[\"1\"]" or "1" -> the ids. */
    private static List<String> ids(String text) {
        List<String> ids = new ArrayList<>();
        for (String part : text.replace("[", "").replace("]", "").replace("\"", "").split(",")) {
            if (!part.trim().isEmpty()) ids.add(part.trim());
        }
        return ids;
    }

    private static JSONObject record(CrmServer server, CrmServer.Request r, String module, String id) {
        for (JSONObject record : server.store.table(r.session.company, module)) {
            if (record.optString("id").equals(id)) return record;
        }
        return null;
    }

    private static String module(CrmServer.Request r) {
        return CrmStore.underline(r.param("moduleId"));
    }

    private static JSONObject employee(CrmServer server, CrmServer.Request r, String id) throws JSONException {
        JSONObject employee = record(server, r, "employee", id);
        return employee == null ? null : new JSONObject().put("id", employee.getLong("id")).put("name", employee.optString("name"));
    }

    /** The pool customers of the company that `ownerId` holds. */
    private static int held(CrmServer server, CrmServer.Request r, String module, String ownerId) {
        int count = 0;
        for (JSONObject record : server.store.table(r.session.company, module)) {
            JSONObject owner = record.optJSONObject("owner");
            if (owner != null && owner.optString("id").equals(ownerId)) count++;
        }
        return count;
    }

    // ------------------------------------------------------------------ public customers

    /**
     * Whether `ownerId` may take `customers`: refused past the seed's applyLimit; data names the
     * first of them that was recovered to the pool before (empty when none was), recoverDays the
     * days since its last recovery.
     */
    private JSONObject validateLimit(CrmServer server, CrmServer.Request r) throws JSONException {
        List<String> owners = ids(r.param("ownerId"));
        String ownerId = owners.isEmpty() ? String.valueOf(r.session.empId) : owners.get(0);
        String module = r.param("moduleId").isEmpty() ? "pool_customer" : module(r);
        int held = held(server, r, module, ownerId);
        int limit = seed.optInt("applyLimit");
        if (held + ids(r.param("customers")).size() > limit) {
            return CrmServer.fail("已达到可持有客户上限 " + limit + " 个，当前持有 " + held + " 个");
        }
        for (String id : ids(r.param("customers"))) {
            JSONObject record = record(server, r, module, id);
            String recovered = record == null ? "" : record.optString("recoverTime");
            if (!recovered.isEmpty()) {
                return CrmServer.ok().put("data", record.optString("name"))
                        .put("recoverDays", ChronoUnit.DAYS.between(LocalDate.parse(recovered.substring(0, 10)), LocalDate.now()));
            }
        }
        return CrmServer.ok().put("data", "").put("recoverDays", "");
    }

    /** The caller applies for idle customers (state 1 or 4): they wait for audit (state 2). */
    private JSONObject apply(CrmServer server, CrmServer.Request r) throws JSONException {
        for (String id : ids(r.param("customers"))) {
            JSONObject record = record(server, r, module(r), id);
            if (record == null) return CrmServer.fail("记录不存在");
            int state = record.optInt("customerState");
            if (state != 1 && state != 4) return CrmServer.fail("客户" + record.optString("name") + "不是空闲状态");
            record.put("customerState", 2).put("applicant", employee(server, r, String.valueOf(r.session.empId)))
                    .put("applyNote", r.param("applyNote"));
        }
        return CrmServer.ok();
    }

    /** isPass 1 gives an applying customer (state 2) to its applicant (state 3); 2 puts it back idle. */
    private JSONObject applyAudit(CrmServer server, CrmServer.Request r) throws JSONException {
        for (String id : ids(r.param("customers"))) {
            JSONObject record = record(server, r, module(r), id);
            if (record == null) return CrmServer.fail("记录不存在");
            if (record.optInt("customerState") != 2) return CrmServer.fail("客户" + record.optString("name") + "不在申请中");
            if ("1".equals(r.param("isPass"))) {
                JSONObject applicant = record.optJSONObject("applicant");
                record.put("owner", applicant == null ? employee(server, r, String.valueOf(r.session.empId)) : applicant);
                record.put("customerState", 3);
            } else {
                record.put("customerState", 1);
            }
            record.remove("applicant");
        }
        return CrmServer.ok();
    }

    private JSONObject allocation(CrmServer server, CrmServer.Request r) throws JSONException {
        JSONObject owner = employee(server, r, r.param("ownerId"));
        if (owner == null) return CrmServer.fail("员工不存在");
        for (String id : ids(r.param("customers"))) {
            JSONObject record = record(server, r, module(r), id);
            if (record == null) return CrmServer.fail("记录不存在");
            record.put("owner", owner).put("customerState", 3);
        }
        return CrmServer.ok();
    }

    /** An owned customer goes back to the pool: no owner, idle, the time kept as its last recovery. */
    private JSONObject recover(CrmServer server, CrmServer.Request r) throws JSONException {
        for (String id : ids(r.param("customers"))) {
            JSONObject record = record(server, r, module(r), id);
            if (record == null) return CrmServer.fail("记录不存在");
            if (record.optJSONObject("owner") == null) return CrmServer.fail("客户" + record.optString("name") + "没有负责人");
            record.remove("owner");
            record.put("customerState", 1).put("recoverTime", LocalDateTime.now().withNano(0).toString().replace('T', ' '));
        }
        return CrmServer.ok();
    }

    /** The modules whose records belong to a customer (a customer field): what a customer's transfer may take along. */
    private static JSONObject transferObjects(CrmServer server) throws JSONException {
        JSONArray items = new JSONArray();
        for (Iterator<String> it = server.store.modules.keys(); it.hasNext(); ) {
            String moduleId = it.next();
            JSONObject definition = server.store.modules.getJSONObject(moduleId).getJSONObject("definition");
            for (JSONObject field : CrmStore.list(definition.optJSONArray("fields"))) {
                if (field.optString("name").startsWith("customer.") && !moduleId.equals("customer")) {
                    items.put(new JSONObject().put("value", moduleId).put("text", field.optString("text", moduleId)));
                }
            }
        }
        return CrmServer.ok().put("data", items);
    }

    /** base/getViewIdAndViewData: the record `id` of `moduleId` with the module's first MView view. */
    private static JSONObject viewAndData(CrmServer server, CrmServer.Request r) throws JSONException {
        String module = module(r);
        JSONObject record = record(server, r, module, r.param("id"));
        JSONObject definition = server.store.modules.optJSONObject(module);
        if (record == null || definition == null) return CrmServer.fail("记录不存在");
        return CrmServer.ok().put("viewId", mView(definition).optString("viewId")).put("viewData", CrmServer.publicCopy(record));
    }

    /** The module's first MView view (empty when it has none). */
    private static JSONObject mView(JSONObject module) throws JSONException {
        for (JSONObject view : CrmStore.list(module.getJSONObject("definition").optJSONArray("view"))) {
            if (view.optString("viewId").toLowerCase(java.util.Locale.ROOT).endsWith("mview")) return view;
        }
        return new JSONObject();
    }

    /** `<module>/page`: the record `id` as the web page of an outPage operation, the labels and values of its MView view. */
    private static CrmServer.Raw page(CrmServer server, CrmServer.Request r) throws JSONException {
        r.session = server.sessions.get(r.param("token"));
        if (r.session == null) throw new CrmServer.HttpFailure(401, "未登录或登录已失效");
        String module = server.store.moduleOfPath(r.path.substring(0, r.path.lastIndexOf('/')));
        JSONObject record = record(server, r, module, r.param("id"));
        JSONObject definition = server.store.modules.optJSONObject(module);
        if (record == null || definition == null) throw new CrmServer.HttpFailure(404, "记录不存在");
        StringBuilder html = new StringBuilder("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>")
                .append(record.optString("name")).append("</title></head><body><dl>");
        for (JSONObject field : CrmStore.list(mView(definition).optJSONArray("fieldset"))) {
            html.append("<dt>").append(field.optString("label")).append("</dt><dd>").append(record.optString(field.optString("name"))).append("</dd>");
        }
        html.append("</dl></body></html>");
        return new CrmServer.Raw("text/html;charset=UTF-8", html.toString().getBytes(StandardCharsets.UTF_8), null);
    }

    /**
     * `<module>/transfer`: the records in id / customerIds get the employee in owner as their owner;
     * for a customer, so do the records of the modules in transferModules that belong to it.
     */
    private JSONObject transfer(CrmServer server, CrmServer.Request r, String module) throws JSONException {
        JSONObject owner = employee(server, r, r.param("owner").isEmpty() ? r.param("owner.id") : r.param("owner"));
        if (owner == null) return CrmServer.fail("请选择负责人");
        List<String> targets = ids(r.param("id").isEmpty() ? r.param("customerIds") : r.param("id"));
        for (String id : targets) {
            JSONObject record = record(server, r, module, id);
            if (record == null) return CrmServer.fail("记录不存在");
            record.put("owner", owner);
            for (String other : ids(r.param("transferModules"))) {
                for (JSONObject belonging : server.store.table(r.session.company, CrmStore.underline(other))) {
                    JSONObject customer = belonging.optJSONObject("customer");
                    if (customer != null && customer.optString("id").equals(id)) belonging.put("owner", owner);
                }
            }
        }
        return CrmServer.ok().put("msg", "转移成功");
    }

    // ------------------------------------------------------------------ install tasks

    /** A record with any id of the company's tables. */
    private static JSONObject anyRecord(CrmServer server, CrmServer.Request r, String id) {
        for (java.util.Map.Entry<String, List<JSONObject>> table : server.store.records.get(r.session.company).entrySet()) {
            if (table.getKey().equals("employee")) continue;
            for (JSONObject record : table.getValue()) {
                if (record.optString("id").equals(id)) return record;
            }
        }
        return null;
    }

    /**
     * installTask/detailToTask: a new install task for `num` of the detail record's quantity
     * (installOrderDetail.id); the detail counts it in yzazrwnum. More than is left is refused.
     */
    private JSONObject detailToTask(CrmServer server, CrmServer.Request r) throws JSONException {
        JSONObject detail = anyRecord(server, r, r.param("installOrderDetail.id"));
        if (detail == null) return CrmServer.fail("明细不存在");
        long num = CrmServer.parseLong(r.param("num"), 0);
        long left = detail.optLong("num") - detail.optLong("yzazrwnum");
        if (num < 1 || num > left) return CrmServer.fail("安装数量应在1到" + left + "之间");
        r.params.remove("installOrderDetail.id");
        r.params.put("installOrderDetail", detail.optString("id"));
        r.params.put("taskState", "new");
        JSONObject answer = server.insert(r, "install_task");
        detail.put("yzazrwnum", detail.optLong("yzazrwnum") + num);
        return answer;
    }

    /**
     * The steps of an install task: depart, reach, sign on and sign out each keep an outside record
     * (the task id under "installTask", the form's fields and location) and move the task on;
     * complete stores the form on the task; allocate gives it to the picked service man (owner).
     * Signing out before signing on is refused.
     */
    private JSONObject installStep(CrmServer server, CrmServer.Request r, String step) throws JSONException {
        String id = r.param("installTask").isEmpty() ? r.param("id") : r.param("installTask");
        JSONObject task = record(server, r, "install_task", id);
        if (task == null) return CrmServer.fail("安装任务不存在");
        switch (step) {
            case "complete":
                r.params.put("taskState", "completed");
                return server.update(r, "install_task");
            case "allocate": {
                JSONObject man = employee(server, r, r.param("owner"));
                if (man == null) return CrmServer.fail("请选择服务人员");
                task.put("serviceMan", man).put("taskState", "assigned");
                return CrmServer.ok();
            }
            case "signout":
                if (!"signed on".equals(task.optString("taskState"))) return CrmServer.fail("请先签到");
                break;
            default:
                break;
        }
        String state = step.equals("depart") ? "departed" : step.equals("reach") ? "arrived"
                : step.equals("signon") ? "signed on" : "signed out";
        r.params.put("step", step);
        JSONObject answer = server.insert(r, "outsite_record");
        task.put("taskState", state);
        return answer;
    }

    // ------------------------------------------------------------------ print templates

    /** The print templates (print_model records) of the module in module_id. */
    private JSONObject printModels(CrmServer server, CrmServer.Request r) throws JSONException {
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject template : server.store.table(r.session.company, "print_model")) {
            if (template.optString("module_id").equals(r.param("module_id"))) {
                found.add(new JSONObject().put("id", template.get("id")).put("name", template.optString("name")));
            }
        }
        return CrmServer.ok().put("total", found.size()).put("data", CrmServer.array(found));
    }

    /**
     * A template (print_model record) filled with the first object's values: each ${field} becomes
     * the record's value. The file is kept with the uploads and served back under upload/.
     */
    private JSONObject replacePrintModel(CrmServer server, CrmServer.Request r) throws JSONException {
        JSONObject template = record(server, r, "print_model", r.param("printModelId"));
        if (template == null) return CrmServer.fail("打印模板不存在");
        List<String> objects = ids(r.param("objIds"));
        JSONObject object = objects.isEmpty() ? null : record(server, r, module(r), objects.get(0));
        if (object == null) return CrmServer.fail("记录不存在");
        Matcher field = Pattern.compile("\\$\\{([^}]*)}").matcher(template.optString("content"));
        StringBuffer text = new StringBuffer();
        while (field.find()) field.appendReplacement(text, Matcher.quoteReplacement(object.optString(field.group(1))));
        field.appendTail(text);
        String type = template.optString("fileType", "txt");
        String name = UUID.randomUUID().toString().replace("-", "") + "." + type;
        server.uploads.put(name, "docx".equals(type) ? new CrmServer.Raw(DOCX, docx(text.toString()), template.optString("name") + ".docx")
                : new CrmServer.Raw("text/plain;charset=UTF-8", text.toString().getBytes(StandardCharsets.UTF_8), template.optString("name") + "." + type));
        return CrmServer.ok().put("httpFilePath", server.baseUrl() + "upload/" + name);
    }

    private static final String DOCX = "application/vnd.openxmlformats-officedocument.wordprocessingml.document";

    /** A Word document (docx) of the text, a paragraph a line. */
    private static byte[] docx(String text) {
        StringBuilder body = new StringBuilder();
        for (String line : text.split("\n", -1)) {
            body.append("<w:p><w:r><w:t xml:space=\"preserve\">").append(line.replace("&", "&amp;").replace("<", "&lt;")).append("</w:t></w:r></w:p>");
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            String[][] parts = {
                {"[Content_Types].xml", "<Types xmlns=\"http://schemas.openxmlformats.org/package/2006/content-types\">"
                        + "<Default Extension=\"rels\" ContentType=\"application/vnd.openxmlformats-package.relationships+xml\"/>"
                        + "<Override PartName=\"/word/document.xml\" ContentType=\"" + DOCX + ".main+xml\"/></Types>"},
                {"_rels/.rels", "<Relationships xmlns=\"http://schemas.openxmlformats.org/package/2006/relationships\"><Relationship Id=\"rId1\" "
                        + "Type=\"http://schemas.openxmlformats.org/officeDocument/2006/relationships/officeDocument\" Target=\"word/document.xml\"/></Relationships>"},
                {"word/document.xml", "<w:document xmlns:w=\"http://schemas.openxmlformats.org/wordprocessingml/2006/main\"><w:body>" + body + "</w:body></w:document>"}};
            for (String[] part : parts) {
                zip.putNextEntry(new ZipEntry(part[0]));
                zip.write(("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>" + part[1]).getBytes(StandardCharsets.UTF_8));
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return bytes.toByteArray();
    }

    /** The text of a file: a docx's paragraphs a line each, any other file as UTF-8. */
    private static String text(CrmServer.Raw file) {
        if (file.name == null || !file.name.endsWith(".docx")) return new String(file.bytes, StandardCharsets.UTF_8);
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(file.bytes))) {
            for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
                if (!entry.getName().equals("word/document.xml")) continue;
                String xml = new String(zip.readAllBytes(), StandardCharsets.UTF_8);
                return xml.substring(xml.indexOf("<w:body>")).replace("</w:p>", "\n").replaceAll("<[^>]*>", "")
                        .replace("&lt;", "<").replace("&amp;", "&").replaceAll("\n$", "");
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return "";
    }

    /** A one-page PDF of the text in Helvetica, a line each (characters outside Latin-1 as '?'). */
    private static byte[] pdf(String text) {
        try (PDDocument document = new PDDocument(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            PDPage page = new PDPage(PDRectangle.A4);
            document.addPage(page);
            try (PDPageContentStream content = new PDPageContentStream(document, page)) {
                content.beginText();
                content.setFont(new PDType1Font(Standard14Fonts.FontName.HELVETICA), 12);
                content.setLeading(14);
                content.newLineAtOffset(50, 800);
                for (String line : text.split("\n", -1)) {
                    content.showText(line.replaceAll("[^\\x20-\\x7E\\xA0-\\xFF]", "?"));
                    content.newLine();
                }
                content.endText();
            }
            document.save(out);
            return out.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    // ------------------------------------------------------------------ logistics

    /** The stored steps of the waybill (expressCompanyCode + courierNumber), newest first. */
    private JSONObject tracking(CrmServer.Request r) throws JSONException {
        JSONObject all = seed.optJSONObject("tracking");
        JSONArray steps = all == null ? null : all.optJSONArray(r.param("expressCompanyCode") + ":" + r.param("courierNumber"));
        if (steps == null) return CrmServer.fail("快递单号" + r.param("courierNumber") + "查询不到物流信息");
        List<JSONObject> list = CrmStore.list(steps);
        list.sort((a, b) -> b.optString("time").compareTo(a.optString("time")));
        return CrmServer.ok().put("data", CrmServer.array(list));
    }

    /** The transport states of a record (object_id) or of an out-storage (outStorage), ordered by `sort` in `order`. */
    private JSONObject transportLocus(CrmServer server, CrmServer.Request r) throws JSONException {
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject state : server.store.table(r.session.company, "transport_state")) {
            boolean byObject = !r.param("object_id").isEmpty() && state.optString("object_id").equals(r.param("object_id"));
            boolean byStorage = !r.param("outStorage").isEmpty() && state.optString("outStorage").equals(r.param("outStorage"));
            if (byObject || byStorage) found.add(CrmServer.publicCopy(state));
        }
        String sort = r.param("sort").isEmpty() ? "dateCreated" : r.param("sort");
        found.sort((a, b) -> a.optString(sort).compareTo(b.optString(sort)));
        if ("DESC".equalsIgnoreCase(r.param("order"))) java.util.Collections.reverse(found);
        return CrmServer.ok().put("total", found.size()).put("data", CrmServer.array(found));
    }
}
