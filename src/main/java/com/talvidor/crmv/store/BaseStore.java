/*
 * Base for module list stores. It posts a parameter map to a module URL on a background thread and
 * keeps the decoded rows in the public datas, summary and total fields. load builds the map from
 * paging and sort defaults, the store's params and the caller's params, then either appends to
 * datas or replaces it. loadById fetches a single record the same way. Subclasses adjust behavior
 * through getUrl, groupBy and pageSize, and a non-null groupBy turns off paging and reshapes
 * results through doGroup.
 */
package com.talvidor.crmv.store;

import com.talvidor.crmv.Global;
import com.talvidor.crmv.R;
import com.talvidor.crmv.helper.HttpRequestHelper;
import com.talvidor.crmv.helper.JSONHelper;
import com.talvidor.crmv.helper.ModuleHelper;
import com.talvidor.crmv.helper.UrlHelper;
import com.talvidor.crmv.listener.OnStoreLoadListener;
import com.talvidor.crmv.util.NetworkUtil;
import com.talvidor.crmv.util.ValueUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.common.Callback;
import org.xutils.x;

public class BaseStore {

    /**
     * Response keys; load reads the rows and the count through dataField and totalField.
     */
    public static final String dataField = "data";
    public static final String totalField = "total";
    public static final String successField = "success";
    public static final String messageField = "msg";
    public static final String errorField = "errors";

    /**
     * Page value meaning unpaged, for which load sends isPaging=false instead of page and limit.
     */
    public static final int NOPAGE = -1;

    /**
     * Sort field for load; when it is empty, dateCreated is sent instead.
     */
    private String defSortField;

    protected int pageSize;

    /**
     * Store-wide request parameters merged into every load after the defaults, so they can
     * override order, sort or paging.
     */
    protected JSONObject params;

    protected String module;
    /**
     * Text of the last successful load response, set before the data array is parsed.
     */
    public String json;

    /**
     * Rows from the last response; load appends to it when isAdd is true and replaces it
     * otherwise.
     */
    public JSONArray datas = new JSONArray();
    /**
     * Summary array from the response; it keeps its previous value when a response has none.
     */
    public JSONArray summary = new JSONArray();

    public List<String> groupList = new ArrayList<String>();
    /**
     * Server-reported record count used by hasNextPage; it is left unchanged when the load
     * response lacks it.
     */
    public int total = 0;

    /**
     * Handle of an in-flight request; load and loadById cancel it only while refreshing is set.
     */
    protected Callback.Cancelable cancelable;
    protected boolean refreshing;
    /**
     * Explicit endpoint; when it is null or empty, getUrl falls back to a module-based record URL.
     */
    protected String url;

    public BaseStore(String module, String url) {
        this.module = module;
        this.url = url;
    }

    public BaseStore(String module) {
        this.module = module;
    }

    /**
     *
     * @param params            参数
     * @param isAdd             分页加载为true
     */
    public void load(final int page, final JSONObject params, final boolean isAdd, final OnStoreLoadListener listener) {
        // When offline it shows a message and returns without notifying the listener.
        if (!NetworkUtil.isNetworkConnected(x.app())) {
            Global.showMessage(x.app().getString(R.string.nonetwork));
            return;
        }

        if (this.refreshing && this.cancelable != null) {
            this.cancelable.cancel();
            this.cancelable = null;
        }

        this.refreshing = true;

        Map<String, String> ps = new HashMap<String, String>();
        // A taskType of "4" switches the endpoint to the workflow audit history. The key is
        // removed from the caller's params object before copying, so it is not sent.
        String url = getUrl();
        if(params != null && params.has("taskType") && "4".equals(JSONHelper.INSTANCE.parseString(params, "taskType"))){
            url = UrlHelper.INSTANCE.getMyTaskWFAuditHistoryData();
            params.remove("taskType");
        }
        // Incremental loads fetch one page, while full reloads refetch every page up to the
        // requested one in a single request. With pageSize 10 and page 3, isAdd sends page=3,
        // limit=10, otherwise page=1, limit=30. Grouped stores and NOPAGE send isPaging=false.
        if (groupBy() == null && page != NOPAGE && isAdd) {
            ps.put("page", "" + page);
            ps.put("limit", "" + this.pageSize());
        } else if (groupBy() == null && page != NOPAGE) {
            ps.put("page", "1");
            ps.put("limit", "" + (this.pageSize() * page));
        } else {
            ps.put("isPaging", "false");
        }

        // The comment module is sent with its id as written here; other modules go through
        // ModuleHelper's underline form.
        if ("comment".equals(this.module)) {
            ps.put("moduleId", "comment ");
        } else {
            ps.put("moduleId", ModuleHelper.INSTANCE.getUnderLineModuleId(this.getModule()));
        }
        ps.put("order", "DESC");
        // Sort is defSortField or else dateCreated; myTaskWF sorts by createTime, and
        // customerOwnerHistory sends no sort.
        if (!"myTaskWF".equals(this.module) && !"customerOwnerHistory".equals(module)) {
            if (ValueUtil.isEmpty(this.defSortField)) {
                ps.put("sort", "dateCreated");
            } else {
                ps.put("sort", this.defSortField);
            }
        } else {
            if ("myTaskWF".equals(this.module)) {
                ps.put("sort", "createTime");
            }
        }

        // The merge order sets precedence: defaults, then this.params, then the caller's params,
        // each overwriting earlier keys.
        if (this.params != null) {
            Iterator<String> iterator = this.params.keys();
            while (iterator.hasNext()) {
                try {
                    String key = (String) iterator.next();
                    ps.put(key, this.params.getString(key));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        // myAll is removed from the request whenever the caller also sets one of the listed flags
        // to the string "true". If a flag is present but not "true", myAll is still sent.
        boolean existMyAll = false;
        boolean existSpecialParameter = false;
        if (params != null) {
            Iterator<String> iterator = params.keys();
            while (iterator.hasNext()) {
                try {
                    String key = (String) iterator.next();
                    if (key.equals("myAll")) {
                        existMyAll = true;
                    }
                    if ((key.equals("isExcludeEmp") || key.equals("isViewAllDeptData") || key.equals("onlySearchOwner")
                            || key.equals("empUpperAndLowerFields") || key.equals("relEmpRangeSearchFieldName") || key.equals("empRangeFieldName") || key.equals("myConfirm"))
                            && "true".equals(JSONHelper.INSTANCE.parseString(params, key))) {
                        existSpecialParameter = true;
                    }
                    ps.put(key, params.getString(key));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        if (existMyAll && existSpecialParameter) {
            ps.remove("myAll");
        }

        // A failed request reports false and leaves the stored state untouched. Otherwise json is
        // updated first, and a response without the data array then reports false.
        HttpRequestHelper.INSTANCE.requestOfBgThreadPost(url, ps, new Function2<Boolean, JSONObject, Unit>() {
            @Override
            public Unit invoke(Boolean aBoolean, JSONObject jsonObject) {
                if (!aBoolean) {
                    listener.onLoaded(false);
                    return null;
                }

                BaseStore.this.json = String.valueOf(jsonObject);

                // Append path: summary is read before data, new rows go after the existing ones,
                // and doGroup is not applied.
                if (isAdd) {
                    try {
                        if (jsonObject.has("summary")) {
                            BaseStore.this.summary = jsonObject.getJSONArray("summary");
                        }
                        JSONArray newDatas = jsonObject.getJSONArray(dataField);
                        if (BaseStore.this.datas == null) {
                            BaseStore.this.datas = new JSONArray();
                        }
                            // Rows are copied one at a time onto the end; 10 stored rows plus 10
                            // new ones leave datas with 20.
                            for (int i = 0; i < newDatas.length(); i++) {
                                datas.put(datas.length(), newDatas.get(i));
                            }
                        if (jsonObject.has(totalField)) {
                            BaseStore.this.total = jsonObject.getInt(totalField);
                        }
                        listener.onLoaded(true);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        listener.onLoaded(false);
                    }
                } else {
                    try {
                        BaseStore.this.datas = jsonObject.getJSONArray(dataField);
                        if (jsonObject.has("summary")) {
                            BaseStore.this.summary = jsonObject.getJSONArray("summary");
                        }
                        // Grouping is applied only on this replace path, so datas then holds
                        // header objects mixed with rows, while total still comes from the server.
                        if (BaseStore.this.groupBy() != null) {
                            BaseStore.this.datas = BaseStore.this.doGroup(BaseStore.this.datas, BaseStore.this.groupBy());
                        }
                        if (jsonObject.has(totalField)) {
                            BaseStore.this.total = jsonObject.getInt(totalField);
                        }
                        listener.onLoaded(true);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        listener.onLoaded(false);
                    }
                }
                return null;
            }
        });
    }

    /**
     * Fetches one record with no dataCode and no extra params.
     */
    public void loadById(final String id, final OnStoreLoadListener listener) {
        this.loadById(id, null, null, listener);
    }

    public void loadById(final String id, final JSONObject params, final OnStoreLoadListener listener) {
        this.loadById(id, null, params, listener);
    }

    /**
     * Unlike load, this method has no network check and no paging or sort. The response must hold
     * both data and total, or the listener gets false.
     */
    public void loadById(final String id, final String dataCode, final JSONObject params, final OnStoreLoadListener listener) {
        //结束之前的刷新
        if (this.refreshing && this.cancelable != null) {
            this.cancelable.cancel();
            this.cancelable = null;
        }

        this.refreshing = true;

        Map<String, String> ps = new HashMap<String, String>();

        ps.put("moduleId", ModuleHelper.INSTANCE.getUnderLineModuleId(this.getModule()));
        // courseDetailTrainee records are looked up by courseDetail instead of id.
        if (getModule().equals("courseDetailTrainee")) {
            ps.put("courseDetail", id);
        } else {
            ps.put("id", id);
        }
        // dataCode is sent only when it is non-empty and not the literal text null.
        if (dataCode != null && !"".equals(dataCode) && !"null".equals(dataCode)) {
            ps.put("dataCode", dataCode);
        }
        // Caller params are copied last, so they can overwrite moduleId, id or dataCode.
        if (params != null) {
            Iterator<String> iterator = params.keys();
            while (iterator.hasNext()) {
                try {
                    String key = (String) iterator.next();
                    ps.put(key, params.getString(key));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        HttpRequestHelper.INSTANCE.requestOfBgThreadPost(this.getUrl(), ps, new Function2<Boolean, JSONObject, Unit>() {
            @Override
            public Unit invoke(Boolean aBoolean, JSONObject jsonObject) {
                if (!aBoolean) {
                    listener.onLoaded(false);
                    return null;
                }

                try {
                    BaseStore.this.datas = jsonObject.getJSONArray("data");
                    BaseStore.this.total = jsonObject.getInt("total");
                    listener.onLoaded(true);
                } catch (JSONException e) {
                    e.printStackTrace();
                    listener.onLoaded(false);
                }
                return null;
            }
        });

    }

    /**
     * Used by load and loadById, except when load switches to the audit-history URL.
     */
    public String getUrl() {
        if (this.url == null || "".equals(this.url)) {
            return UrlHelper.INSTANCE.getRecordUrl(this.getModule(), "");
        } else {
            return this.url;
        }
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getModule() {
        return module;
    }

    /**
     * Subclasses return a field name to group rows by date. A non-null value makes hasNextPage
     * false and makes load request isPaging=false.
     */
    public String groupBy() {
        return null;
    }

    /**
     * Buckets rows by the string form of their date in field, with rows that have no date under a
     * single-space key. It then builds one array with the groups in ascending key order, each led
     * by a header holding the key as title and isGroupData true. Rows keep their input order
     * within a group. It returns null for null input or a null groupBy.
     */
    public JSONArray doGroup(JSONArray datas, String field) {
        if (datas == null || this.groupBy() == null) {
            return null;
        }

        JSONArray joinDatas = new JSONArray();
        Map<String, List<JSONObject>> groupDatas = new HashMap<String, List<JSONObject>>();
        this.groupList = new ArrayList<String>();

        if (datas.length() > 0) {
            for (int i = 0; i < datas.length(); i++) {
                try {
                    JSONObject jo = datas.getJSONObject(i);
                    Object date = ValueUtil.dateFromJSON(jo, field);
                    if (date == null) {
                        if (groupDatas.containsKey(" ")) {
                            groupDatas.get(" ").add(jo);
                        } else {
                            List<JSONObject> dls = new ArrayList<JSONObject>();
                            dls.add(jo);
                            groupDatas.put(" ", dls);
                        }
                    } else {
                        if (groupDatas.containsKey(date.toString())) {
                            groupDatas.get(date.toString()).add(jo);
                        } else {
                            List<JSONObject> dls = new ArrayList<JSONObject>();
                            dls.add(jo);
                            groupDatas.put(date.toString(), dls);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        // Keys sort as strings, by the text of date.toString(); the single-space key sorts before
        // keys that start with a digit or letter.
        Object[] os = groupDatas.keySet().toArray();
        Arrays.sort(os);

        for (Object key : os) {
            List<JSONObject> l = groupDatas.get(key.toString());

            JSONObject jo = new JSONObject();
            try {
                jo.put("title", key);
                jo.put("isGroupData", true);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            joinDatas.put(jo);
            for (JSONObject jd : l) {
                joinDatas.put(jd);
            }
        }

        return joinDatas;
    }

    /**
     * Compares the rows covered so far against total. With pageSize 10 and total 25, page 2 gives
     * 20 < 25, so it returns true, and page 3 gives 30 < 25, so it returns false.
     */
    public boolean hasNextPage(int currentPage) {
        if (this.groupBy() != null) {
            return false;
        } else {
            return currentPage * this.pageSize() < this.total;
        }
    }

    /**
     * Rows per page for load's limit and for hasNextPage; subclasses override this method to
     * change it.
     */
    public int pageSize() {
        return 10;
    }

    /**
     * Replaces the dateCreated sort default in load, though myTaskWF and customerOwnerHistory
     * ignore it.
     */
    public void setDefSortField(String defSortField) {
        this.defSortField = defSortField;
    }

    public static String getDataField() {
        return BaseStore.dataField;
    }

    public static String getTotalField() {
        return BaseStore.totalField;
    }

}
