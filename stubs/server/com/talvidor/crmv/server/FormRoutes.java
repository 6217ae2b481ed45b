// Stand-in for the CRM server that can't be had here: the endpoints of the record form and its field editors, business-card scans, business info search.
package com.talvidor.crmv.server;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class FormRoutes implements CrmServer.Area {

    /** The business registry (form.json "companies") and the card keys each OCR type fills (form.json "ocr"). */
    private List<JSONObject> registry;
    private JSONObject ocrTypes;

    @Override
    public void reset(CrmStore store) {
        JSONObject seed = (JSONObject) store.seed("form.json");
        registry = CrmStore.list(seed.optJSONArray("companies"));
        ocrTypes = seed.optJSONObject("ocr");
    }

    @Override
    public Object route(CrmServer server, CrmServer.Request r) throws JSONException {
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
}
