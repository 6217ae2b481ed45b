// Stand-in for the CRM server that can't be had here: the endpoints of settings, feedback, files, contacts and group chat, push.
package com.talvidor.crmv.server;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class SettingsChatRoutes implements CrmServer.Area {

    @Override
    public Object route(CrmServer server, CrmServer.Request r) throws JSONException {
        switch (r.path) {
            case "userFeedback/insert":
                return feedback(server, r);
            case "employee/listAddressBook":
                return addressBook(server, r);
            default:
                return null;
        }
    }

    /** A user's feedback (FeedbackActivity): its text, kept with the sender (createEmpId) in the company's user_feedback table. */
    private static Object feedback(CrmServer server, CrmServer.Request r) throws JSONException {
        if (r.param("content").trim().isEmpty()) return CrmServer.fail("反馈内容不能为空");
        return server.insert(r, "user_feedback");
    }

    /**
     * The company's employees as the address book (AddressBookStore reads a bare array): id, name,
     * photo and the chat user name (qxuid, company and id, as the login hands it to the app).
     */
    private static Object addressBook(CrmServer server, CrmServer.Request r) throws JSONException {
        JSONArray rows = new JSONArray();
        for (JSONObject employee : server.store.table(r.session.company, "employee")) {
            rows.put(new JSONObject().put("id", employee.getLong("id")).put("name", employee.optString("name"))
                    .put("photo", employee.optString("extendDocFile1"))
                    .put("qxuid", employee.optString("userId", r.session.company) + "_" + employee.getLong("id")));
        }
        return rows;
    }
}
