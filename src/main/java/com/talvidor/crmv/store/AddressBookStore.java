/*
 * Loads the employee address book as a bare JSON array and turns it into chat contacts. load
 * follows BaseStore's paging and parameter merging, but it posts to the address-book URL and
 * stores the array in the inherited datas and total fields before notifying the listener.
 * getContacts runs load for the first page with an extra isqx flag. Inside the listener it builds
 * one EaseUser per row of that shared datas array and passes the resulting map to the callback.
 */
package com.talvidor.crmv.store;

import com.hyphenate.easeui.domain.EaseUser;
import com.talvidor.crmv.Global;
import com.talvidor.crmv.helper.HttpRequestHelper;
import com.talvidor.crmv.helper.JSONHelper;
import com.talvidor.crmv.helper.LanguagesHelper;
import com.talvidor.crmv.helper.UrlHelper;
import com.talvidor.crmv.listener.OnStoreLoadListener;
import com.talvidor.crmv.util.NetworkUtil;
import com.talvidor.crmv.util.ValueUtil;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.x;

public class AddressBookStore extends BaseStore {

    /**
     * Fixes the module id to "employee", which load sends unchanged as moduleId.
     */
    public AddressBookStore() {
        super("employee");
    }

    /**
     * Ignores any url set through setUrl, because the address-book endpoint is always returned.
     */
    public String getUrl() {
        return UrlHelper.INSTANCE.getListAddressBookUrl();
    }

    @Override
    public void load(final int page, final JSONObject extraParams, final boolean isAdd, final OnStoreLoadListener listener) {
        // When offline it shows a message and returns without calling the listener, so getContacts
        // never reaches its callback.
        if (!NetworkUtil.isNetworkConnected(x.app())) {
            Global.showMessage(LanguagesHelper.INSTANCE.getErrorNetworkIsNotAvailable());
            return;
        }

        if (this.refreshing && this.cancelable != null) {
            this.cancelable.cancel();
            this.cancelable = null;
        }

        this.refreshing = true;

        Map<String, String> ps = new HashMap<String, String>();
        // Uses the same paging rule as BaseStore, but sends no isPaging flag when neither branch
        // applies. With pageSize 10, page 2 with isAdd sends page=2, limit=10, and without isAdd
        // it sends page=1, limit=20.
        if (groupBy() == null && page != NOPAGE && isAdd) {
            ps.put("page", "" + page);
            ps.put("limit", "" + this.pageSize());
        } else if (groupBy() == null && page != NOPAGE) {
            ps.put("page", "1");
            ps.put("limit", "" + (this.pageSize() * page));
        }
        ps.put("moduleId", this.getModule());
        ps.put("order", "DESC");
        ps.put("sort", "lastUpdated");

        // Store-wide params are copied first and extraParams after them, so either can overwrite
        // moduleId, order or sort.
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
        if (extraParams != null) {
            Iterator<String> iterator = extraParams.keys();
            while (iterator.hasNext()) {
                try {
                    String key = (String) iterator.next();
                    ps.put(key, extraParams.getString(key));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        HttpRequestHelper.INSTANCE.requestOfBgThreadPostAndAryResponse(this.getUrl(), ps, new Function2<Boolean, JSONArray, Unit>() {
            @Override
            public Unit invoke(Boolean aBoolean, JSONArray result) {
                // Replaces datas rather than appending to it, and takes total from the array
                // length because the response is an array.
                datas = result;
                total = datas.length();
                listener.onLoaded(true);
                return null;
            }
        });
    }

    public void getContacts(final OnContactCallback callback) {
        // Page 1 without isAdd sends page=1 and limit=10, plus isqx=true from the extra params.
        this.load(1, JSONHelper.INSTANCE.toJSONObject("{\"isqx\":true}"), false, new OnStoreLoadListener() {
            @Override
            public void onLoaded(boolean loaded) {
                Map<String, EaseUser> contacts = new HashMap<String, EaseUser>();
                for (int i = 0; i < datas.length(); i++) {
                    try {
                        JSONObject user = datas.getJSONObject(i);
                        // The user id is qxuid when that is non-empty, otherwise name. A row
                        // missing qxuid or name throws JSONException and is left out. Contacts are
                        // keyed by this id, so for duplicate ids the last row wins.
                        String uid = ValueUtil.isEmpty(user.getString("qxuid")) ? user.getString("name") : user.getString("qxuid");
                        final EaseUser easeUser = new EaseUser(uid);
                        easeUser.setNick(user.getString("name"));
                        easeUser.setAvatar(ValueUtil.getWebPath(user, "photo"));
                        Global.setUserHearder(easeUser.getUsername(), easeUser);
                        contacts.put(easeUser.getUsername(), easeUser);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                if (callback != null) {
                    callback.callback(contacts);
                }
            }
        });
    }

    public interface OnContactCallback {
        void callback(Map<String, EaseUser> contacts);
    }

}
