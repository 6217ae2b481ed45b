/*
 * Screen that lists a contact row and a version row under a header view, with a title bar whose
 * back action calls onBackPressed and a service-agreement link that opens a web view. Tapping the
 * contact row places a phone call when the call permission check passes, and tapping the version
 * row starts UpgradeAppHelper's version check. The version row's detail text comes from comparing
 * UpgradeAppHelper's new and local version strings.
 */
package com.talvidor.crmv.activity

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.AdapterView
import android.widget.ListView
import android.widget.TextView
import com.talvidor.crmv.R
import com.talvidor.crmv.adapter.SystemSettingAdapter
import com.talvidor.crmv.helper.LanguagesHelper
import com.talvidor.crmv.helper.PermissionHelper
import com.talvidor.crmv.helper.UpgradeAppHelper
import com.talvidor.crmv.viewModels.SystemSettingModel
import com.talvidor.crmv.views.CustomTitleView
import com.talvidor.crmv.views.VersionInfoHeaderView

class VersionInfoActivity : Activity()
{
    private var titleView: CustomTitleView? = null
    private var listView: ListView? = null
    private var serviceAgreementTextView: TextView? = null
    private var recordNumberTextView: TextView? = null
    private val titleViewBackHandle: () -> Unit = { onBackPressed() }
    private var listAdapter: SystemSettingAdapter? = null

    override fun onCreate(savedInstanceState: Bundle?)
    {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_version_info)

        // Views are looked up first because every later init step reaches them through nullable
        // fields and would quietly skip its work if they were still null.
        initInjectViews()
        initEnterData()
        initTitleView()
        initListView()
        initPrivacyPolicyView()
    }

    private fun initInjectViews()
    {
        // as? leaves a field null if the view is missing or of another type, and every use goes
        // through ?. so the screen then just lacks that part.
        titleView = findViewById<View>(R.id.title_view) as? CustomTitleView
        listView = findViewById<View>(R.id.list_view) as? ListView
        serviceAgreementTextView =
            findViewById<TextView>(R.id.service_agreement_text_view)
        recordNumberTextView =
            findViewById<TextView>(R.id.record_number_text_view)
    }

    private fun initEnterData()
    {

    }

    private fun initTitleView()
    {
        titleView?.setTitle(LanguagesHelper.uiMineVersionInfo)
        titleView?.bindBack(titleViewBackHandle)
    }

    private fun initListView()
    {

        val headerView = VersionInfoHeaderView(this)
        listView?.addHeaderView(headerView)
        listView?.onItemClickListener =
            object : AdapterView.OnItemClickListener
            {
                override fun onItemClick(
                    parent: AdapterView<*>?, view: View?,
                    position: Int, id: Long
                )
                {
                    //header view 也被统计到在了列表项中
                    if (position == 0)
                    {
                        return
                    }

                    // Subtracting one maps the list position to the adapter index, e.g. position 2
                    // is adapter item 1, the version row; a null adapter or item returns early.
                    val model = listAdapter?.getItem(position - 1) ?: return
                    when (model.operationType)
                    {
                        SystemSettingModel.OperationType.CONTACT_US -> contactUs()
                        SystemSettingModel.OperationType.TO_UPDATE -> UpgradeAppHelper.testVersionNumber(
                            this@VersionInfoActivity
                        )

                        else ->
                        {

                        }
                    }
                }
            }
        refreshListView()

    }

    private fun initPrivacyPolicyView()
    {
        serviceAgreementTextView?.text = LanguagesHelper.uiMineServiceAgreement
        recordNumberTextView?.text = "沪ICP备00000000号 Copyright 2003-2018 Vendor. All Rights Reserved."

        serviceAgreementTextView?.setOnClickListener(object : View.OnClickListener
        {
            override fun onClick(v: View?)
            {
                // The privacy page address is passed under the ENTER_URL extra key.
                val intent = Intent(this@VersionInfoActivity, WebViewActivity::class.java)
                intent.putExtra(
                    "ENTER_URL",
                    "http://www.vendor.example/privacy/privacy_policy.htm"
                )
                startActivity(intent)
            }

        })
    }

    private fun refreshListView()
    {
        // itemList is a getter, so each read builds a new list that reflects the current
        // UpgradeAppHelper version strings.
        val dataList = itemList
        // The first call creates and attaches the adapter; later calls only hand the new list to
        // the existing adapter.
        if (listAdapter == null)
        {
            listAdapter = SystemSettingAdapter(this, dataList)
            listView?.adapter = listAdapter
        }
        else
        {
            listAdapter?.setModelList(dataList)
        }
    }

    private val itemList: List<SystemSettingModel>
        get()
        {
            val itemList = ArrayList<SystemSettingModel>()

            itemList.add(
                SystemSettingModel(
                    LanguagesHelper.uiMineContactUs,
                    SystemSettingModel.SplitLineStyle.TOP,
                    SystemSettingModel.OperationType.CONTACT_US
                )
            )
            var versionName = ""
            // Detail text cases: if the new version string is empty the text stays empty; if it
            // equals the local one the latest-version hint is shown; otherwise the new version is
            // shown with a v prefix, e.g. "2.1.0" becomes "v2.1.0".
            if (UpgradeAppHelper.newVersionStr.isNotEmpty()
                && UpgradeAppHelper.newVersionStr == UpgradeAppHelper.localVersionStr
            )
            {
                versionName = LanguagesHelper.hintItIsTheLatestVersion
            }
            else if (UpgradeAppHelper.newVersionStr.isNotEmpty())
            {
                versionName = "v" + UpgradeAppHelper.newVersionStr
            }
            itemList.add(
                SystemSettingModel(
                    LanguagesHelper.uiMineLatestVersion,
                    SystemSettingModel.SplitLineStyle.BOTTOM,
                    SystemSettingModel.OperationType.TO_UPDATE,
                    versionName
                )
            )
            return itemList
        }

    private fun contactUs()
    {
        // If the call-phone permission check fails, this tap does nothing; 0 is the request code
        // passed to the check.
        if (PermissionHelper.checkCallPhonePermission(
                this, 0
            )
        )
        {
            // ACTION_CALL places the call directly instead of opening the dialer, which is why the
            // call-phone permission check must pass first.
            val intent = Intent(Intent.ACTION_CALL)
            val data = Uri.parse("tel:" + "4000123456")
            intent.data = data
            startActivity(intent)
        }
    }


}
