/*
 * Turns values from JSON records into display strings and file URLs, and rebuilds search
 * conditions into a request shape. dataTransformToString reads a value by a field descriptor's
 * name and then formats it by the descriptor's type and xtype. getWebPath resolves a value to a
 * URL under UrlHelper's file address. The two isEmpty overloads treat blank text and "null" as
 * empty, and for objects also "[]" and "{}"; several of these methods use them to decide what to
 * return.
 */
package com.talvidor.crmv.util;

import com.talvidor.crmv.Global;
import com.talvidor.crmv.helper.JSONHelper;
import com.talvidor.crmv.helper.UrlHelper;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ValueUtil {
    /**
     * Returns null when data or field is null, "" when no usable value is found, otherwise the raw
     * value rewritten according to the descriptor's type.
     */
    public static String dataTransformToString(JSONObject data, JSONObject field) {
        String result = null;
        if (data == null || field == null)
            return null;
        String name = null;
        String xtype = null;
        String type = null;
        try {
            // type and xtype are optional; a missing "name" throws JSONException, which is caught
            // below and ends as "".
            type = field.has("type") ? field.getString("type") : null;
            xtype = field.has("xtype") ? field.getString("xtype") : null;
            name = field.getString("name");

            if (name == null)
                return null;
            // A dotted name walks nested objects and takes the string at the first segment whose
            // value is not an object. For "a.b.c" over {"a":{"b":"x"}} the result is "x" and "c"
            // is never read. A missing segment returns null, and a path that ends on an object
            // yields "".
            if (name.indexOf(".") >= 0) {
                String splite = "\\.";
                String[] splites = name.split(splite);
                int n = splites.length - 1;
                JSONObject temp_data = data;
                for (int i = 0; i <= n; i++) {
                    if (!temp_data.has(splites[i]))
                        return null;
                    if(!(temp_data.get(splites[i]) instanceof JSONObject)) {
                        result = temp_data.getString(splites[i]);
                        break;
                    }
                    temp_data = temp_data.getJSONObject(splites[i]);
                }
            } else {
                if (data.has(name)) {
                    // A plain name whose value is an object shows that object's "name" member
                    // instead.
                    if (data.get(name) instanceof JSONObject)
                        result = data.getJSONObject(name).getString("name");
                    else
                        result = data.getString(name);
                }
            }
        } catch (JSONException e1) {
            e1.printStackTrace();
        }
        // Null, blank and "null" values all collapse to "" before any type handling.
        if (isEmpty(result)) {
            return "";
        }

        if (type == null) {
            type = "string";
        }
        if ("string".toLowerCase().equals(type.toLowerCase())) {
            // The trimmed value is matched against each option's trimmed "value" and replaced by
            // the first match's "text"; with options [{"value":"1","text":"Open"}], "1" becomes
            // "Open", and an unmatched value stays as is.
            if (xtype != null && xtype.toLowerCase().equals("selectfield")) {
                try {
                    JSONArray options = null;
                    options = field.has("options") ? field.getJSONArray("options") : null;
                    if (null != options) {
                        for (int i = 0; i < options.length(); i++) {
                            if (result.trim().equals(options.getJSONObject(i).getString("value").trim())) {
                                result = options.getJSONObject(i).getString("text").trim();
                                break;
                            }
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else if (xtype != null && "timefield".toLowerCase().equals(xtype.toLowerCase())) {
                try {
                    // The value must parse with Global.UTCFORMAT; any failure here returns the
                    // value unformatted.
                    Date date = Global.UTCFORMAT.parse(result);
                    String format = field.has("format") ? field.getString("format") : null;
                    SimpleDateFormat sf = null;
                    if (format == null) {
                        sf = Global.DATEFORMATDAY;
                    } else {
                        // The order of replacements matters: "m" is replaced before "i" produces
                        // "mm", so "Y-m-d H:i" becomes "yyyy-MM-dd HH:mm" instead of turning the
                        // minutes into months.
                        format = format.replace("Y", "yyyy").replace("m", "MM").replace("d", "dd").replace("H", "HH").replace("i", "mm").replace("s", "ss");
                        sf = new SimpleDateFormat(format);
                    }
                    result = sf.format(date);
                } catch (Exception e) {
                    e.printStackTrace();
                    return result;
                }
            }
        } else if ("date".toLowerCase().equals(type.toLowerCase())) {
            try {
                // Same conversion as timefield, but a parse or JSON failure is only logged and the
                // raw value falls through to the final return.
                Date date = Global.UTCFORMAT.parse(result);
                String format = field.has("format") ? field.getString("format") : null;
                SimpleDateFormat sf = null;
                if (format == null) {
                    sf = Global.DATEFORMATDAY;
                } else {
                    format = format.replace("Y", "yyyy").replace("m", "MM").replace("d", "dd").replace("H", "HH").replace("i", "mm").replace("s", "ss");
                    sf = new SimpleDateFormat(format);
                }
                result = sf.format(date);
            } catch (ParseException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else if ("int".toLowerCase().equals(type.toLowerCase())) {
            try {
                JSONArray options = null;
                options = field.has("options") ? field.getJSONArray("options") : null;
                if (null != options) {
                    for (int i = 0; i < options.length(); i++) {
                        // Integer fields use the same option lookup as selectfield, compared as
                        // trimmed strings.
                        if (result.trim().equals(options.getJSONObject(i).getString("value").trim())) {
                            result = options.getJSONObject(i).getString("text").trim();
                            break;
                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else if ("float".toLowerCase().equals(type.toLowerCase())) {
            // 浮点数原样返回
        } else if ("boolean".equals(type.toLowerCase())) {
            // Only the exact string "true" yields "是"; anything else, including "TRUE" or "1",
            // yields "否".
            if ("true".equals(result)) {
                result = "是";
            } else {
                result = "否";
            }
        }
        // Float values and unrecognised types reach here unchanged.
        return result;
    }

    /**
     * Returns the stored value for a plain key, or the string at the second level for a dotted
     * key; returns null for a null key or when a member is missing.
     */
    public static Object dateFromJSON(JSONObject data, String key) {
        Object result = null;
        if (key == null)
            return null;
        // Only the first two segments are used, so "a.b.c" reads a.b. A key starting with "." has
        // index 0 and is looked up whole in the else branch.
        if (key.indexOf(".") > 0) {
            String preKey = key.split("\\.")[0];
            String subKey = key.split("\\.")[1];
            try {
                // If the first segment holds something other than an object, the result stays
                // null.
                if (data.has(preKey) && data.get(preKey) instanceof JSONObject)
                    result = data.getJSONObject(preKey).has(subKey) ? data.getJSONObject(preKey).getString(subKey) : null;
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            try {
                // Unlike the dotted branch, the value is returned as stored, not converted to a
                // string.
                if (data.has(key))
                    result = data.get(key);
                else
                    return null;
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return result;
    }

    /**
     * Builds a file URL by prefixing UrlHelper.INSTANCE.getFileAddress() to a stored file name;
     * returns null when nothing is found or a JSONException is thrown.
     */
    public static String getWebPath(JSONObject data, String key) {
        // Proceeds only when data holds key itself as a member, unless key is a dotted path.
        if (data.has(key) == false && (key == null || key.indexOf(".") < 0))
            return null;
        try {
            String result = null;
            // A dotted key walks nested objects. A string leaf is used directly, and an array leaf
            // gives its first element's "name". A path that ends on an object falls back to that
            // object's "name": "user.avatar" over {"user":{"avatar":{"name":"p.png"}}} gives the
            // address plus "p.png".
            if (key.indexOf(".") >= 0) {
                String splite = "\\.";
                String[] splites = key.split(splite);
                int n = splites.length - 1;
                JSONObject temp_data = data;
                for (int i = 0; i <= n; i++) {
                    if (!temp_data.has(splites[i]))
                        return null;
                    if(!(temp_data.get(splites[i]) instanceof JSONObject)) {
                        result = temp_data.get(splites[i]) instanceof JSONArray ? UrlHelper.INSTANCE.getFileAddress() + temp_data.getJSONArray(splites[i]).getJSONObject(0).getString("name") : UrlHelper.INSTANCE.getFileAddress() + temp_data.getString(splites[i]);
                        break;
                    }
                    temp_data = temp_data.getJSONObject(splites[i]);
                }
                if(result == null && temp_data.has("name")) {
                    result =  UrlHelper.INSTANCE.getFileAddress() + temp_data.getString("name");
                }
            } else {
                // A plain key accepts an object with "name", a non-empty array whose first element
                // has "name", or a non-blank string; an object without "name" or an empty array
                // returns null.
                if (data.has(key) && data.get(key) instanceof JSONObject) {
                    JSONObject file = data.getJSONObject(key);
                    if (file.has("name")) {
                        result = UrlHelper.INSTANCE.getFileAddress() + file.getString("name");
                    } else {
                        return null;
                    }
                } else if (data.has(key) && data.get(key) instanceof JSONArray) {
                    JSONArray files = data.getJSONArray(key);
                    if (files.length() > 0) {
                        JSONObject file = files.getJSONObject(0);
                        result = UrlHelper.INSTANCE.getFileAddress() + file.getString("name");
                    } else {
                        return null;
                    }
                } else if(data.has(key) && !ValueUtil.isEmpty(data.getString(key))) {
                    result = UrlHelper.INSTANCE.getFileAddress() + data.getString(key);
                }
            }
            return result;
        } catch (JSONException e) {
            e.printStackTrace();
            return  null;
        }
    }

    /**
     * Null, whitespace-only text and "null" in any letter case after trimming all count as empty,
     * so " NULL " is empty. An argument whose static type is String binds here rather than to the
     * Object overload.
     */
    public static boolean isEmpty(String data) {
        if (data == null)
            return true;
        if ("".equals(data.trim()))
            return true;
        if ("null".toLowerCase().equals(data.trim().toLowerCase()))
            return true;
        return false;
    }

    /*对所有传进来的对象强制转string进行判断*/
    public static boolean isEmpty(Object data) {
        if (data == null)
            return true;
        if (data instanceof String) {
            if ("".equals(((String) data).trim()))
                return true;
            if ("null".toLowerCase().equals(((String) data).trim().toLowerCase()))
                return true;
        }
        if ("null".toLowerCase().equals(data.toString().trim().toLowerCase()))
            return true;
        if ("[]".toLowerCase().equals(data.toString().trim().toLowerCase()))
            return true;
        if ("{}".toLowerCase().equals(data.toString().trim().toLowerCase()))
            return true;

        return false;
    }

    /**
     * Turns a search-condition string into a JSONArray of request items. The string is either a
     * JSON array of conditions or one condition object. fieldName, operator, dbType,
     * userFieldValue, startDate and endDate become searchFieldName, searchFieldOperation, dbType,
     * searchFieldValue, startDateFieldValue and endDateFieldValue. Returns null for a null or
     * empty string, or when no item is built.
     */
    public static JSONArray parseSearchCondition(String searchCondition) {
        if (searchCondition == null || searchCondition.isEmpty()) {
            return null;
        }
        // The string is parsed both as an object and as an array; a non-empty list selects the
        // array path, otherwise the single-object path below is used.
        JSONObject data = JSONHelper.INSTANCE.toJSONObject(searchCondition);
        JSONArray datas = JSONHelper.INSTANCE.toJSONArray(searchCondition);
        List<JSONObject> datasList = JSONHelper.INSTANCE.toJSONList(datas);

        JSONArray details = new JSONArray();
        if (datasList.size() > 0) {
            for (JSONObject jsonObject : datasList) {
                String fieldName = JSONHelper.INSTANCE.parseString(jsonObject, "fieldName");
                String operator = JSONHelper.INSTANCE.parseString(jsonObject, "operator");
                String dbType = JSONHelper.INSTANCE.parseString(jsonObject, "dbType");
                String userFieldValue = JSONHelper.INSTANCE.parseString(jsonObject, "userFieldValue");
                // A condition lacking any of the four required values is skipped here, while the
                // same gap makes the single-object path return null.
                if (fieldName.isEmpty() || operator.isEmpty() || dbType.isEmpty() || userFieldValue.isEmpty()) {
                    continue;
                }
                JSONObject detailItem;
                detailItem = new JSONObject();

                JSONHelper.INSTANCE.putAnyOfCrude(detailItem, "searchFieldName", fieldName);
                JSONHelper.INSTANCE.putAnyOfCrude(detailItem, "searchFieldOperation", operator);
                JSONHelper.INSTANCE.putAnyOfCrude(detailItem, "dbType", dbType);
                if (jsonObject.has("userFieldValue")) {
                    // When the key is present, the value is stored as the int that parseInt
                    // yields, not as the string.
                    int id = JSONHelper.INSTANCE.parseInt(jsonObject, "userFieldValue");
                    JSONHelper.INSTANCE.putAnyOfCrude(detailItem, "searchFieldValue", id);
                } else {
                    JSONHelper.INSTANCE.putAnyOfCrude(detailItem, "searchFieldValue", userFieldValue);
                }
                // Date bounds are copied only when non-empty.
                if (!JSONHelper.INSTANCE.parseString(jsonObject, "startDate").isEmpty()) {
                    String startDate = JSONHelper.INSTANCE.parseString(jsonObject, "startDate");
                    JSONHelper.INSTANCE.putAnyOfCrude(detailItem, "startDateFieldValue", startDate);
                }

                if (!JSONHelper.INSTANCE.parseString(jsonObject, "endDate").isEmpty()) {
                    String endDate = JSONHelper.INSTANCE.parseString(jsonObject, "endDate");
                    JSONHelper.INSTANCE.putAnyOfCrude(detailItem, "endDateFieldValue", endDate);
                }

                details.put(detailItem);
            }
        } else {
            // Reached when the array path yields no elements, so the string must hold a single
            // condition object.
            if (data == null) {
                return null;
            }
            String fieldName = JSONHelper.INSTANCE.parseString(data, "fieldName");
            String operator = JSONHelper.INSTANCE.parseString(data, "operator");
            String dbType = JSONHelper.INSTANCE.parseString(data, "dbType");
            String userFieldValue = JSONHelper.INSTANCE.parseString(data, "userFieldValue");
            if (fieldName.isEmpty() || operator.isEmpty() || dbType.isEmpty() || userFieldValue.isEmpty()) {
                return null;
            }

            JSONObject detailItem;
            detailItem = new JSONObject();

            JSONHelper.INSTANCE.putAnyOfCrude(detailItem, "searchFieldName", fieldName);
            JSONHelper.INSTANCE.putAnyOfCrude(detailItem, "searchFieldOperation", operator);
            JSONHelper.INSTANCE.putAnyOfCrude(detailItem, "dbType", dbType);
            if (data.has("userFieldValue")) {
                int id = JSONHelper.INSTANCE.parseInt(data, "userFieldValue");
                JSONHelper.INSTANCE.putAnyOfCrude(detailItem, "searchFieldValue", id);
            } else {
                JSONHelper.INSTANCE.putAnyOfCrude(detailItem, "searchFieldValue", userFieldValue);
            }

            if (!JSONHelper.INSTANCE.parseString(data, "startDate").isEmpty()) {
                String startDate = JSONHelper.INSTANCE.parseString(data, "startDate");
                JSONHelper.INSTANCE.putAnyOfCrude(detailItem, "startDateFieldValue", startDate);
            }

            if (!JSONHelper.INSTANCE.parseString(data, "endDate").isEmpty()) {
                String endDate = JSONHelper.INSTANCE.parseString(data, "endDate");
                JSONHelper.INSTANCE.putAnyOfCrude(detailItem, "endDateFieldValue", endDate);
            }

            details.put(detailItem);
        }
        // Every array element may have been skipped, so an empty result is reported as null too.
        if (details.length() == 0) {
            return null;
        }
        return details;
    }
}
