// Stand-in for the CRM server that can't be had here: the in-memory data of CrmServer,
// seeded from the JSON files in stubs/server/seed/.
package com.talvidor.crmv.server;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Accounts, companies, module definitions, menus, dictionaries and records of the stand-in server. */
final class CrmStore {

    final File seedDir;
    /** The server's address (CrmServer.baseUrl), for the seed's addresses that are paths on the server. */
    final String baseUrl;

    JSONObject settings;
    List<JSONObject> companies;
    List<JSONObject> languages;
    JSONObject modules;
    JSONObject menus;
    JSONObject dicts;
    /** company userId -> underscore module id -> records. Employees are the accounts. */
    Map<String, Map<String, List<JSONObject>>> records;
    long nextId;

    CrmStore(File seedDir, String baseUrl) {
        this.seedDir = seedDir;
        this.baseUrl = baseUrl;
    }

    synchronized void load() {
        try {
            settings = new JSONObject(read("settings.json"));
            companies = list(new JSONArray(read("companies.json")));
            languages = list(new JSONArray(read("languages.json")));
            modules = new JSONObject();
            for (String name : seedFiles("modules")) {
                JSONObject more = new JSONObject(read(name));
                for (Iterator<String> it = more.keys(); it.hasNext(); ) {
                    String moduleId = it.next();
                    modules.put(moduleId, more.get(moduleId));
                }
            }
            menus = new JSONObject(read("menus.json"));
            dicts = new JSONObject(read("dicts.json"));
            records = new LinkedHashMap<>();
            nextId = 1000;
            for (JSONObject account : list(new JSONArray(read("accounts.json")))) {
                table(account.getString("userId"), "employee").add(account);
                nextId = Math.max(nextId, account.getLong("id") + 1);
            }
            for (String name : seedFiles("records")) {
                JSONObject seeded = new JSONObject(read(name));
                for (Iterator<String> c = seeded.keys(); c.hasNext(); ) {
                    String company = c.next();
                    JSONObject byModule = seeded.getJSONObject(company);
                    for (Iterator<String> m = byModule.keys(); m.hasNext(); ) {
                        String moduleId = m.next();
                        for (JSONObject record : list(byModule.getJSONArray(moduleId))) {
                            table(company, moduleId).add(record);
                            nextId = Math.max(nextId, record.optLong("id") + 1);
                        }
                    }
                }
            }
        } catch (IOException | JSONException e) {
            throw new IllegalStateException("CRM stand-in: cannot read seed data in " + seedDir.getAbsolutePath(), e);
        }
    }

    /** The seed files `<prefix>.json` and `<prefix>-<area>.json`, by name. */
    private List<String> seedFiles(String prefix) {
        List<String> names = new ArrayList<>();
        String[] all = seedDir.list();
        if (all != null) {
            for (String name : all) {
                if (name.equals(prefix + ".json") || (name.startsWith(prefix + "-") && name.endsWith(".json"))) names.add(name);
            }
        }
        java.util.Collections.sort(names);
        return names;
    }

    /** An area's own seed file, parsed afresh (a JSONObject or a JSONArray). */
    Object seed(String name) {
        try {
            String text = read(name).trim();
            return text.startsWith("[") ? new JSONArray(text) : new JSONObject(text);
        } catch (IOException | JSONException e) {
            throw new IllegalStateException("CRM stand-in: cannot read seed " + name, e);
        }
    }

    private String read(String name) throws IOException {
        return new String(Files.readAllBytes(new File(seedDir, name).toPath()), StandardCharsets.UTF_8);
    }

    static List<JSONObject> list(JSONArray array) {
        List<JSONObject> result = new ArrayList<>();
        if (array == null) return result;
        for (int i = 0; i < array.length(); i++) {
            JSONObject item = array.optJSONObject(i);
            if (item != null) result.add(item);
        }
        return result;
    }

    synchronized List<JSONObject> table(String company, String moduleId) {
        return records.computeIfAbsent(company, k -> new LinkedHashMap<>())
                .computeIfAbsent(moduleId, k -> new ArrayList<>());
    }

    synchronized long newId() {
        return nextId++;
    }

    JSONObject company(String userId) {
        for (JSONObject company : companies) {
            if (company.optString("userId").equals(userId)) return company;
        }
        return null;
    }

    /** All employees of all companies. */
    synchronized List<JSONObject> accounts() {
        List<JSONObject> result = new ArrayList<>();
        for (Map<String, List<JSONObject>> byModule : records.values()) {
            List<JSONObject> employees = byModule.get("employee");
            if (employees != null) result.addAll(employees);
        }
        return result;
    }

    synchronized JSONObject accountById(long id) {
        for (JSONObject account : accounts()) {
            if (account.optLong("id") == id) return account;
        }
        return null;
    }

    /** Underscore module id of a controller path (the module's ctrlName, or its camel-case id). */
    String moduleOfPath(String ctrl) {
        for (Iterator<String> it = modules.keys(); it.hasNext(); ) {
            String moduleId = it.next();
            JSONObject module = modules.optJSONObject(moduleId);
            String ctrlName = module == null ? "" : module.optString("ctrlName");
            if (ctrl.equals(ctrlName) || ctrl.equals(camel(moduleId))) return moduleId;
        }
        return underline(ctrl);
    }

    static String camel(String moduleId) {
        StringBuilder sb = new StringBuilder();
        boolean upper = false;
        for (char ch : moduleId.toCharArray()) {
            if (ch == '_') {
                upper = true;
            } else {
                sb.append(upper ? Character.toUpperCase(ch) : ch);
                upper = false;
            }
        }
        return sb.toString();
    }

    static String underline(String moduleId) {
        if (moduleId.contains("_")) return moduleId;
        StringBuilder sb = new StringBuilder();
        for (char ch : moduleId.toCharArray()) {
            if (ch >= 'A' && ch <= 'Z') sb.append('_').append(Character.toLowerCase(ch));
            else sb.append(ch);
        }
        return sb.toString();
    }
}
