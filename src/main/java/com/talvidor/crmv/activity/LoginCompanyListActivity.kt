/*
 * Shows a pull-to-refresh list from which the caller picks either a company or a language, and
 * returns the choice as the activity result. onCreate reads the select type from the intent, sets
 * up the title and listeners, then starts a refresh. Each refresh posts to one of two URLs, chosen
 * by the select type, and swaps in a new adapter built from the parsed items. Tapping an item sets
 * RESULT_OK with the choice and finishes.
 */
package com.talvidor.crmv.activity

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ListView

import com.scwang.smartrefresh.layout.SmartRefreshLayout
import com.talvidor.crmv.Global
import com.talvidor.crmv.R
import com.talvidor.crmv.adapter.LoginCompanyListAdapter
import com.talvidor.crmv.extents.parseBoolean
import com.talvidor.crmv.extents.parseJSONArray
import com.talvidor.crmv.extents.toJSONList
import com.talvidor.crmv.helper.HttpRequestHelper
import com.talvidor.crmv.helper.UrlHelper
import com.talvidor.crmv.viewModels.LoginCompanyListItemModel
import com.talvidor.crmv.views.CustomTitleView

class LoginCompanyListActivity : Activity() {
    private var titleView: CustomTitleView? = null

    private var listRefreshLayout: SmartRefreshLayout? = null
    private var listView: ListView? = null
    private var listAdapter: LoginCompanyListAdapter? = null

    // 2 selects a language, anything else a company
    private var selectType: Int = 1

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login_company_list)

        // Views must be found before they are configured, and the select type must be read before
        // the title and list are set up, since both the title text and the refresh branch depend
        // on it.
        initInjectViews()
        initEnterData()
        initTitleView()
        initListView()

        // Starting the refresh fires the listener installed in initListView, so the first load
        // happens through that listener.
        listRefreshLayout?.autoRefresh()
    }

    private fun initInjectViews() {
        titleView = findViewById<View>(R.id.title_view) as? CustomTitleView

        listRefreshLayout = findViewById<View>(R.id.list_refresh_layout) as? SmartRefreshLayout
        listView = findViewById<View>(R.id.list_view) as? ListView
    }

    private fun initEnterData() {
        if (intent == null) return
        // The default of 1 means the company list is shown when the extra is absent.
        selectType = intent.getIntExtra(INTENT_EXTRA_SELECT_TYPE, 1)
    }

    private fun initTitleView() {
        titleView?.setTitle(if (selectType == 2) "语种(Language)" else "企业列表")
        titleView?.bindBack(titleViewBackHandle)
    }

    private fun initListView() {
        listRefreshLayout?.setOnRefreshListener {
            if (selectType == 2) loadLanguageData() else loadCompanyListData()
        }

        listView?.setOnItemClickListener { _, _, position, _ ->
            val item = listAdapter?.getItem(position)
            if (item != null) {
                val data = Intent()
                // The extra key differs by mode, so the caller must read the key that matches the
                // select type it passed in.
                if (selectType == 2) data.putExtra("LANGUAGE_DATA", item.data.toString())
                else data.putExtra("COMPANY_USET_ID", item.userId)

                setResult(Activity.RESULT_OK, data)
                finish()
            }
        }
    }

    private fun loadCompanyListData() {
        HttpRequestHelper.requestOfPost(UrlHelper.getCompanyListUrl(), null, { success, data ->
            listRefreshLayout?.finishRefresh()
            // The transport flag and the response's "success" field must both be true; otherwise a
            // message is shown and the current list stays as it is.
            if (!success || !data.parseBoolean("success")) {
                Global.showMessage("企业列表加载失败")
                return@requestOfPost
            }

            val modelList = data.parseJSONArray("data").toJSONList().map { LoginCompanyListItemModel(it) }
            refreshListView(modelList)
        })
    }

    private fun loadLanguageData() {
        HttpRequestHelper.requestOfPost(UrlHelper.getCheckLoginUrl(), null, { _, data ->
            listRefreshLayout?.finishRefresh()
            // Only the presence of "languages" is checked; the transport flag is not consulted.
            if (!data.has("languages")) {
                Global.showMessage("语言加载失败")
                return@requestOfPost
            }

            val modelList = data.parseJSONArray("languages").toJSONList().map { LoginCompanyListItemModel(it, true) }
            refreshListView(modelList)
        })
    }

    private fun refreshListView(modelList: List<LoginCompanyListItemModel>) {
        // Each load builds a new adapter, so the old rows are replaced rather than merged.
        listAdapter = LoginCompanyListAdapter(this, modelList)
        listView?.adapter = listAdapter
    }

    private val titleViewBackHandle: () -> Unit = { onBackPressed() }

    companion object {
        const val INTENT_EXTRA_SELECT_TYPE = "SELECT_TYPE"
    }
}
