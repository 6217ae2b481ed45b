/*
 * Shows a panel that lists form fields under a fixed header title, with cancel and confirm
 * actions. Each constructor inflates the layout into this view and wires the taps. setModel makes
 * the panel visible and fills the list. A tap on the left space, cancel or confirm hides the panel
 * again, and only confirm then runs the handler stored by bindConfirm.
 */
package com.talvidor.crmv.views

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.ListView
import android.widget.RelativeLayout
import android.widget.TextView

import com.talvidor.crmv.R
import com.talvidor.crmv.adapter.FormListAdapter
import com.talvidor.crmv.helper.LanguagesHelper
import com.talvidor.crmv.viewModels.FormFieldViewModel

class EnterpriseBusinessInfoDetailView : RelativeLayout {

    private var listView: ListView? = null
    /**
     * Created on the first setModel call and reused afterwards, so later calls hand the new list
     * to updateModelList instead of building another adapter.
     */
    private var listAdapter: FormListAdapter? = null
    private var confirmHandler: (() -> Unit)? = null

    constructor(context: Context) : super(context) {
        initLayout(context)
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        initLayout(context)
    }

    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle) {
        initLayout(context)
    }

    private fun initLayout(context: Context) {
        LayoutInflater.from(context).inflate(R.layout.enterprise_business_info_detail_view, this)

        listView = findViewById<ListView>(R.id.list_view)
        initListView()

        val leftSpaceView = findViewById<View>(R.id.left_space_view)
        // Tapping the area beside the list dismisses the panel the way cancel does, without
        // running the confirm handler.
        leftSpaceView.setOnClickListener { visibility = View.GONE }

        val cancelTextView = findViewById<TextView>(R.id.cancel_text_view)
        cancelTextView.text = LanguagesHelper.operationCancel
        cancelTextView.setOnClickListener { visibility = View.GONE }

        val confirmTextView = findViewById<TextView>(R.id.confirm_text_view)
        confirmTextView.text = LanguagesHelper.operationConfirm
        confirmTextView.setOnClickListener {
            // The panel is hidden before the handler runs; if no handler is bound, confirm only
            // hides it.
            visibility = View.GONE

            confirmHandler?.invoke()
        }
    }

    private fun initListView() {
        val listHeaderView = LayoutInflater.from(context).inflate(R.layout.enterprise_business_info_detail_header_view, null, false)
        val titleTextView = listHeaderView.findViewById<TextView>(R.id.title_text_view)
        titleTextView?.text = LanguagesHelper.uiEnterpriseBusiness

        // This runs during construction, before setModel first assigns an adapter; older Android
        // versions reject addHeaderView once an adapter is set.
        listView?.addHeaderView(listHeaderView)
    }

    fun setModel(fieldList: MutableList<FormFieldViewModel>) {
        visibility = View.VISIBLE

        if (listAdapter == null) {
            listAdapter = FormListAdapter(context, R.layout.form_field_view, fieldList)
            listView?.adapter = listAdapter
        } else {
            listAdapter?.updateModelList(fieldList)
        }
    }

    /**
     * 绑定确定事件
     */
    fun bindConfirm(handler: () -> Unit) {
        confirmHandler = handler
    }
}
