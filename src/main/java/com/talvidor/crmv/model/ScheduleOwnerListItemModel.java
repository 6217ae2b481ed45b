/*
 * Wraps one JSON record as a list row. The constructor reads id, name and dept.name through
 * JSONHelper into id, title and subtitle once, and keeps the record for getRecordData; no setter
 * changes these values later.
 */
package com.talvidor.crmv.model;

import com.talvidor.crmv.helper.JSONHelper;

import org.json.JSONObject;

public class ScheduleOwnerListItemModel {
    JSONObject recordData;

    String id;
    String title;
    String subtitle;

    public ScheduleOwnerListItemModel(JSONObject recordData) {
        this.recordData = recordData;
        this.id = JSONHelper.INSTANCE.parseString(recordData, "id");
        this.title = JSONHelper.INSTANCE.parseString(recordData, "name");
        this.subtitle = JSONHelper.INSTANCE.parseString(recordData, "dept.name");
    }

    public JSONObject getRecordData() {
        return recordData;
    }

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getSubtitle() {
        return subtitle;
    }
}
