/*
 * Shows a horizontal strip of summary cards for a list: the record count comes first, then one
 * card per summary field. The caller passes a total string, JSON summary entries and an optional
 * module model to setSummary. setSummary turns them into ItemModel values and installs a new
 * RecyclerAdapter on every call. The adapter sizes each card from the item count, and
 * RecyclerViewHolder binds the icon, number and title.
 */
package com.talvidor.crmv.views

import android.content.Context
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import com.talvidor.crmv.R
import com.talvidor.crmv.dataModels.ModuleModel
import com.talvidor.crmv.extents.parseDouble
import com.talvidor.crmv.extents.parseString
import com.talvidor.crmv.helper.DeviceHelper
import com.talvidor.crmv.helper.LanguagesHelper
import org.json.JSONObject

/**
 * Simple Introduction：列表header摘要视图</br>
 */
class ListListHeaderView : RelativeLayout {

    /** 列表视图 */
    private var recyclerView: RecyclerView? = null

    /** 适配器 */
    private var adapter: RecyclerAdapter? = null

    //region 生命周期

    constructor(context: Context)
            : super(context) {
        this.initLayout(context)
    }

    constructor(context: Context, attrs: AttributeSet)
            : super(context, attrs) {
        this.initLayout(context)
    }

    /**
     * Inflates the header layout into this view and sets a horizontal, non-reversed layout
     * manager. It then shows a single "0" count card, so the header is never blank before the
     * first setSummary call.
     */
    private fun initLayout(context: Context) {
        LayoutInflater.from(context).inflate(R.layout.list_list_header_view, this)
        recyclerView = findViewById<View>(R.id.recycler_view) as? RecyclerView
        recyclerView?.layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
        this.setSummary("0", listOf(), null)
    }

    //endregion

    //region 公共函数

    /**
     * 设置摘要内容
     */
    fun setSummary(total: String, summaryList: List<JSONObject>, moduleModel: ModuleModel?) {
        val itemModelList = mutableListOf<ItemModel>()
        // The record-count card always comes first and is marked as not money, so it gets the
        // total icon rather than the money icon.
        itemModelList.add(ItemModel(total, LanguagesHelper.uiListRecordNumber, false))
        summaryList.forEach {
            val fieldName = it.parseString("fieldName")
            var totalValue = it.parseDouble("summary").toDouble()
            // Without a module model, or when it gives no title, the raw field name is used as the
            // card title.
            var title = moduleModel?.getFieldTitle(fieldName) ?: fieldName
            // Only values strictly above 10000 are scaled to units of 万. For example, 25000
            // becomes 2.5 and shows as "2.50" with "(万)" added to the title, while exactly 10000
            // stays "10000.00".
            if (totalValue > 10000) {
                totalValue /= 10000
                title += "(万)"
            }
            // The format uses the default locale, so the decimal separator follows the device
            // settings.
            val totalStr = String.format("%.2f", totalValue)
            itemModelList.add(ItemModel(totalStr, title, true))
        }
        // A new adapter replaces the old one on each call, so the RecyclerView rebinds every card
        // from scratch.
        recyclerView?.adapter = RecyclerAdapter(context, itemModelList)
    }

    //endregion

    //region 子类

    /**
     * 摘要项模型
     */
    private data class ItemModel(val total: String, val title: String,
                                 val isMoney: Boolean)

    /**
     * 适配器
     */
    private class RecyclerAdapter(val context: Context,
                                  var itemModelList: MutableList<ItemModel>)
        : RecyclerView.Adapter<RecyclerViewHolder>() {

        fun setData(data: MutableList<ItemModel>) {
            itemModelList.clear()
            itemModelList.addAll(data)
            notifyDataSetChanged()
        }

        override fun getItemCount(): Int = itemModelList.size

        override fun onCreateViewHolder(parent: ViewGroup?, viewType: Int): RecyclerViewHolder {
            val view = LayoutInflater.from(context).inflate(R.layout.list_list_header_item_view, parent, false)
            // A lone card, such as the count with no summaries, spans the full width. Otherwise
            // each card is half the device width, so two show at once and the rest scroll. On a
            // 1080 px wide screen, each card would be 540 px.
            view.layoutParams.width = if (itemModelList.size == 1) RelativeLayout.LayoutParams.MATCH_PARENT
            else DeviceHelper.getWidthPixels(context) / 2
            return RecyclerViewHolder(view)
        }

        override fun onBindViewHolder(holder: RecyclerViewHolder?, position: Int) {
            // The holder is nullable in this signature, so binding is silently skipped when it is
            // null.
            holder?.setModel(itemModelList[position])
        }
    }

    private class RecyclerViewHolder(view: View)
        : RecyclerView.ViewHolder(view) {
        private val totalImageView = view.findViewById<View>(R.id.total_image_view) as? ImageView
        private val totalTextView = view.findViewById<View>(R.id.total_text_view) as? TextView
        private val totalTitleTextView = view.findViewById<View>(R.id.total_title_text_view) as? TextView

        fun setModel(model: ItemModel) {
            // The isMoney flag picks the icon: summary-field cards get the money image and the
            // count card gets the total image.
            if (model.isMoney) {
                totalImageView?.setImageResource(R.mipmap.list_summary_money)
            } else {
                totalImageView?.setImageResource(R.mipmap.list_summary_total)
            }
            totalTextView?.text = model.total
            totalTitleTextView?.text = model.title
        }
    }

    //endregion

}
