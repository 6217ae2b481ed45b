// Stand-in for the CRM server that can't be had here: the endpoints of the record form and its field editors, business-card scans, business info search.
package com.talvidor.crmv.server;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class FormRoutes implements CrmServer.Area {

    /** The business registry (form.json "companies") and the card keys each OCR type fills (form.json "ocr"). */
    private List<JSONObject> registry;
    private JSONObject ocrTypes;
    /** The modules of modules-form.json. */
    private final Set<String> formModules = new HashSet<>();

    @Override
    public void reset(CrmStore store) {
        JSONObject seed = (JSONObject) store.seed("form.json");
        registry = CrmStore.list(seed.optJSONArray("companies"));
        ocrTypes = seed.optJSONObject("ocr");
        for (Iterator<String> it = ((JSONObject) store.seed("modules-form.json")).keys(); it.hasNext(); ) formModules.add(it.next());
    }

    /**
     * The business-card reader's service (its own host, no login): the card's "key=value" lines
     * read from the posted picture, as its item list; a picture without a card gets its error code.
     */
    @Override
    public Object open(CrmServer server, CrmServer.Request r) throws JSONException {
        if (!r.path.equals("cci_ai/service/v1/business_card")) return null;
        CrmServer.Raw picture = r.files.get("body");
        Map<String, String> card = picture == null ? new LinkedHashMap<>() : cardText(picture.bytes);
        if (card.isEmpty()) return new JSONObject().put("code", 431).put("message", "未识别到名片信息");
        JSONArray items = new JSONArray();
        for (Map.Entry<String, String> line : card.entrySet()) {
            items.put(new JSONObject().put("key", line.getKey()).put("value", line.getValue()));
        }
        return new JSONObject().put("code", 200).put("result", new JSONObject().put("item_list", items));
    }

    @Override
    public Object route(CrmServer server, CrmServer.Request r) throws JSONException {
        JSONObject order = orderRoute(server, r);
        if (order != null) return order;
        String moduleId = server.store.moduleOfPath(r.path.substring(0, Math.max(r.path.lastIndexOf('/'), 0)));
        if (formModules.contains(moduleId) && (r.path.endsWith("/insert") || r.path.endsWith("/update"))) {
            return saveWithReferences(server, r, moduleId, r.path.endsWith("/insert"));
        }
        switch (r.path) {
            case "base/ocr":
                return ocr(server, r);
            case "base/uniqueVerify":
                return uniqueVerify(server, r);
            case "qiXinBao/searchList":
                return searchList(r);
            case "qiXinBao/getDetailById":
                return detail(r);
            default:
                return null;
        }
    }

    /**
     * The common insert or update; then each select-list or tree field of the module's views
     * (`customer.name`, moduleId customer) holds the id and name of the record its sent id names.
     */
    private JSONObject saveWithReferences(CrmServer server, CrmServer.Request r, String moduleId, boolean insert) throws JSONException {
        JSONObject answer = insert ? server.insert(r, moduleId) : server.update(r, moduleId);
        JSONObject definition = server.store.modules.getJSONObject(moduleId).getJSONObject("definition");
        for (JSONObject record : server.store.table(r.session.company, moduleId)) {
            if (!record.optString("id").equals(answer.optString("id"))) continue;
            for (JSONObject view : CrmStore.list(definition.optJSONArray("view"))) {
                for (JSONObject field : CrmStore.list(view.optJSONArray("fieldset"))) {
                    String key = field.optString("name").split("\\.")[0];
                    if (!field.optString("xtype").toLowerCase(Locale.ROOT).matches("selectlist(tree)?field") || key.equals(field.optString("name"))) continue;
                    for (JSONObject target : server.store.table(r.session.company, CrmStore.underline(field.optString("moduleId")))) {
                        if (!target.optString("id").equals(record.optString(key))) continue;
                        record.put(key, new JSONObject().put("id", target.get("id")).put("name", target.optString("name")));
                    }
                }
            }
            answer.put("data", CrmServer.publicCopy(record));
        }
        return answer;
    }

    /** Registry entries whose name holds `key` (any case): their list columns. */
    private JSONObject searchList(CrmServer.Request r) throws JSONException {
        String key = r.param("key").trim().toLowerCase(Locale.ROOT);
        JSONArray data = new JSONArray();
        for (JSONObject company : registry) {
            if (key.isEmpty() || !company.optString("name").toLowerCase(Locale.ROOT).contains(key)) continue;
            data.put(new JSONObject().put("id", company.optString("id")).put("name", company.optString("name"))
                    .put("oper_name", company.optString("oper_name")).put("credit_no", company.optString("credit_no"))
                    .put("start_date", company.optString("start_date")).put("status", company.optString("status")));
        }
        return CrmServer.ok().put("data", data);
    }

    /** The registry entry named `keyword`, whole, as the only element of data (none when no entry has that name). */
    private JSONObject detail(CrmServer.Request r) throws JSONException {
        JSONArray data = new JSONArray();
        for (JSONObject company : registry) {
            if (company.optString("name").equals(r.param("keyword"))) data.put(new JSONObject(company.toString()));
        }
        return CrmServer.ok().put("data", data);
    }

    /**
     * A value is unique when no other record (id other than `id`) of the module holds it in
     * `fieldName`.
     */
    private JSONObject uniqueVerify(CrmServer server, CrmServer.Request r) throws JSONException {
        String moduleId = server.store.moduleOfPath(r.param("moduleId"));
        String value = r.param("fieldValue");
        for (JSONObject record : server.store.table(r.session.company, moduleId)) {
            if (record.optString("id").equals(r.param("id"))) continue;
            if (!value.isEmpty() && record.optString(r.param("fieldName")).equals(value)) {
                return CrmServer.fail("“" + value + "”已存在");
            }
        }
        return CrmServer.ok();
    }

    /**
     * The card in the uploaded picture (`ocrFile`: [{name: the stored file}]): its "key=value"
     * lines read from the picture, mapped to record fields by the OCR type's keys.
     */
    private JSONObject ocr(CrmServer server, CrmServer.Request r) throws JSONException {
        JSONArray files = new JSONArray(r.param("ocrFile").isEmpty() ? "[]" : r.param("ocrFile"));
        JSONObject fieldsOfType = ocrTypes == null ? null : ocrTypes.optJSONObject(r.param("ocrType"));
        if (fieldsOfType == null) return CrmServer.fail("不支持的识别类型");
        Map<String, String> card = new LinkedHashMap<>();
        for (int i = 0; i < files.length(); i++) {
            CrmServer.Raw file = server.uploads.get(files.getJSONObject(i).optString("name"));
            if (file != null) card.putAll(cardText(file.bytes));
        }
        JSONObject data = new JSONObject();
        for (Iterator<String> it = fieldsOfType.keys(); it.hasNext(); ) {
            String field = it.next();
            String value = card.get(fieldsOfType.getString(field));
            if (value != null) data.put(field, value);
        }
        if (data.length() == 0) return CrmServer.fail("未识别到名片信息");
        return CrmServer.ok().put("data", data);
    }

    /**
     * "key=value" lines of the card text the picture holds: the form uploads its pictures
     * re-encoded (as JPEG), so the text is kept in the pixels, not in a PNG chunk: rows of 40
     * square blocks, a dark block a 1 bit, 8 bits a byte (UTF-8), up to a 0 byte.
     */
    private static Map<String, String> cardText(byte[] picture) {
        Map<String, String> values = new LinkedHashMap<>();
        BufferedImage image;
        try {
            image = ImageIO.read(new ByteArrayInputStream(picture));
        } catch (IOException e) {
            return values;
        }
        if (image == null || image.getWidth() < 40) return values;
        int block = image.getWidth() / 40;
        ByteArrayOutputStream text = new ByteArrayOutputStream();
        int current = 0;
        for (int bit = 0; (bit / 40 + 1) * block <= image.getHeight(); bit++) {
            int rgb = image.getRGB((bit % 40) * block + block / 2, (bit / 40) * block + block / 2);
            int light = ((rgb >> 16 & 0xff) + (rgb >> 8 & 0xff) + (rgb & 0xff)) / 3;
            current = current << 1 | (light < 128 ? 1 : 0);
            if (bit % 8 == 7) {
                if (current == 0) break;
                text.write(current);
                current = 0;
            }
        }
        for (String line : new String(text.toByteArray(), StandardCharsets.UTF_8).split("\n")) {
            int eq = line.indexOf('=');
            if (eq > 0) values.put(line.substring(0, eq).trim(), line.substring(eq + 1).trim());
        }
        return values;
    }

    // ------------------------------------------------------------------ sales orders: detail rows, formulas, temp save

    private JSONObject orderRoute(CrmServer server, CrmServer.Request r) throws JSONException {
        switch (r.path) {
            case "salesOrder/insert":
            case "salesOrder/update":
                return saveOrder(server, r, r.path.endsWith("insert"));
            case "coefficient/getCoefficientValue":
                return coefficient(server, r);
            case "base/getStatFormulaVal":
                return statFormulaValue(server, r);
            case "salesOrgPrice/getSalesOrgPrice":
                return salesOrgPrices(server, r);
            default:
                return null;
        }
    }

    /**
     * An order is stored as the core stores it, but its `items` (a JSON array) become the
     * `sales_order_detail` records of the order (`object_id`), replacing those it had. A temp save
     * (`isTempSave`) leaves the order a draft: auditState 10; a submit makes it 0.
     */
    private JSONObject saveOrder(CrmServer server, CrmServer.Request r, boolean insert) throws JSONException {
        JSONObject answer = insert ? server.insert(r, "sales_order") : server.update(r, "sales_order");
        if (!answer.optBoolean("success")) return answer;
        String id = answer.optString("id");
        List<JSONObject> orders = server.store.table(r.session.company, "sales_order");
        for (JSONObject order : orders) {
            if (!order.optString("id").equals(id)) continue;
            order.remove("isTempSave");
            order.put("auditState", "true".equals(r.param("isTempSave")) ? 10 : 0);
            Object items = order.remove("items");
            if (items == null) break;
            List<JSONObject> rows = server.store.table(r.session.company, "sales_order_detail");
            rows.removeIf(row -> row.optString("object_id").equals(id));
            JSONArray given = new JSONArray(items.toString().isEmpty() ? "[]" : items.toString());
            for (int i = 0; i < given.length(); i++) {
                JSONObject row = new JSONObject(given.getJSONObject(i).toString());
                row.put("id", server.store.newId()).put("object_id", id);
                rows.add(row);
            }
            answer.put("data", CrmServer.publicCopy(order));
        }
        return answer;
    }

    /** `searchParams` "name,key": the value of the company's coefficient of that name and key. */
    private JSONObject coefficient(CrmServer server, CrmServer.Request r) throws JSONException {
        String[] asked = r.param("searchParams").split(",", 2);
        for (JSONObject c : server.store.table(r.session.company, "coefficient")) {
            if (asked.length == 2 && c.optString("name").equals(asked[0].trim()) && c.optString("key").equals(asked[1].trim())) {
                return CrmServer.ok().put("value", c.optString("value"));
            }
        }
        return CrmServer.fail("未找到系数");
    }

    /**
     * `statParams` "module.field,fn,n,f1=v1,…,fn=vn": sum, count, max, min or avg (fn) of the
     * field over the stored records of the module that hold each fi = vi.
     */
    private JSONObject statFormulaValue(CrmServer server, CrmServer.Request r) throws JSONException {
        String[] parts = r.param("statParams").split(",");
        if (parts.length < 3 || !parts[0].contains(".")) return CrmServer.fail("统计参数有误");
        String moduleId = parts[0].substring(0, parts[0].indexOf('.'));
        String field = parts[0].substring(parts[0].indexOf('.') + 1);
        double sum = 0, max = 0, min = 0;
        int count = 0;
        for (JSONObject record : server.store.table(r.session.company, moduleId)) {
            boolean holds = true;
            for (int i = 3; i < parts.length; i++) {
                int eq = parts[i].indexOf('=');
                if (eq > 0 && !record.optString(parts[i].substring(0, eq).trim()).equals(parts[i].substring(eq + 1).trim())) holds = false;
            }
            if (!holds) continue;
            double v = record.optDouble(field, 0);
            max = count == 0 ? v : Math.max(max, v);
            min = count == 0 ? v : Math.min(min, v);
            sum += v;
            count++;
        }
        double value;
        switch (parts[1].trim()) {
            case "count": value = count; break;
            case "max": value = max; break;
            case "min": value = min; break;
            case "avg": value = count == 0 ? 0 : sum / count; break;
            default: value = sum;
        }
        return CrmServer.ok().put("value", value == Math.rint(value) ? String.valueOf((long) value) : String.valueOf(value));
    }

    /** The price of each of `productIds` for the order's `channel`, from the company's `sales_org_price` records. */
    private JSONObject salesOrgPrices(CrmServer server, CrmServer.Request r) throws JSONException {
        JSONArray ids = new JSONArray(r.param("productIds").isEmpty() ? "[]" : r.param("productIds"));
        JSONObject prices = new JSONObject();
        for (int i = 0; i < ids.length(); i++) {
            for (JSONObject price : server.store.table(r.session.company, "sales_org_price")) {
                if (price.optString("product").equals(ids.optString(i)) && price.optString("channel").equals(r.param("channel"))) {
                    prices.put(ids.optString(i), price.opt("price"));
                }
            }
        }
        return CrmServer.ok().put("data", prices);
    }
}
