/*
 * Shows a horizontally scrolling strip of tabs: a base-info tab made at inflation, then one tab
 * per PerigonItemModel given to setModelList. selectItem and both click paths share one index
 * scheme, where 0 is the base-info tab and n is the tab for modelList[n - 1]. A tab click first
 * updates the highlight and scroll, then calls the bound handler, while updateItemTitle indexes
 * itemList from 0.
 */
package com.talvidor.crmv.views

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.RelativeLayout

import com.talvidor.crmv.R
import com.talvidor.crmv.dataModels.PerigonItemModel
import com.talvidor.crmv.helper.DeviceHelper
import com.talvidor.crmv.helper.LanguagesHelper

/**
 * 详情页相关项目分类标题选择列表
 */

class ShowRecordRelevantTitleView : RelativeLayout {

    private var scrollView: HorizontalScrollView? = null
    private var contentLayout: LinearLayout? = null
    /**
     * Kept outside itemList so createItemViews can clear the model tabs and re-add this one as the
     * first child.
     */
    private var baseInfoItemView: ShowRecordRelevantTitleItemView? = null
    private var modelList = listOf<PerigonItemModel>()
    private val itemList = ArrayList<ShowRecordRelevantTitleItemView>()
    private var selectBaseInfoHandler: (() -> Unit)? = null
    private var selectRelevantItemHandler: ((index: Int) -> Unit)? = null

    constructor(context: Context) : super(context) {
        initLayout(context)
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        initLayout(context)
    }

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    ) {
        initLayout(context)
    }

    private fun initLayout(context: Context) {
        val rootView = LayoutInflater.from(context).inflate(R.layout.show_record_relevant_title_view, this)
        scrollView = rootView.findViewById(R.id.scroll_view)
        contentLayout = rootView.findViewById(R.id.content_layout)

        // 基本信息item
        baseInfoItemView = ShowRecordRelevantTitleItemView(context)
        baseInfoItemView?.setTitle(LanguagesHelper.uiShowRecordBaseInfo)
        baseInfoItemView?.isSelect = true
        contentLayout?.addView(baseInfoItemView)
        baseInfoItemView?.setOnClickListener {
            selectItem(0)
            selectBaseInfoHandler?.invoke()
        }
    }

    fun setModelList(modelList: List<PerigonItemModel>) {
        this.modelList = modelList
        // Views are built only while none exist, and an empty list leaves itemList empty so a
        // later call builds again. After that, calls only retitle existing views by position,
        // skipping models past itemList's size.
        if (itemList.isEmpty()) {
            createItemViews()
        }
        else {
            for (i in modelList.indices) {
                if (itemList.size > i) {
                    val item = itemList[i]
                    val model = modelList[i]
                    // Retitled tabs add the record count: title Orders with recordNumber 5 becomes
                    // Orders(5), unlike the plain title set at creation.
                    val title = "${model.title}(${model.recordNumber})"
                    item.setTitle(title)
                }
            }
        }
    }

    fun selectItem(index: Int) {
        if (index == 0) {
            baseInfoItemView?.isSelect = true
            itemList.forEach { it.isSelect = false }
        }
        else {
            baseInfoItemView?.isSelect = false
            itemList.forEachIndexed { itemIndex, item ->
                if (index - 1 == itemIndex) {
                    item.isSelect = true
                }
                else {
                    item.isSelect = false
                }
            }
        }
        // An index past the last tab yields null, so no tab stays highlighted and the scroll
        // target becomes minus half the screen width.
        val item = if (index == 0) { baseInfoItemView } else { itemList.getOrNull(index - 1) }
        // Scroll x that centres the tab on the device screen width: left 300, width 200 and screen
        // 1080 give 300 + 100 - 540 = -140.
        val moveDistance = (item?.left ?: 0) +
                (item?.width ?: 0) / 2 -
                DeviceHelper.getWidthPixels(context) / 2
        scrollView?.smoothScrollTo(moveDistance, 0)
    }

    /**
     * index is 0-based into itemList, one less than the selectItem index of the same tab;
     * out-of-range values are ignored.
     */
    fun updateItemTitle(index: Int, model: PerigonItemModel) {
        if (itemList.size > index) {
            val item = itemList[index]
            val title = "${model.title}(${model.recordNumber})"
            item.setTitle(title)
        }
    }

    fun bindSelectBaseInfo(handler: () -> Unit) {
       selectBaseInfoHandler = handler
    }

    fun bindSelectRelevantItem(handler: (index: Int) -> Unit) {
        selectRelevantItemHandler = handler
    }

    private fun createItemViews() {
        contentLayout?.removeAllViews()
        itemList.clear()
        contentLayout?.addView(baseInfoItemView)
        for (i in modelList.indices) {
            val model = modelList[i]
            val item = ShowRecordRelevantTitleItemView(context)
            item.setTitle(model.title)
            contentLayout?.addView(item)
            itemList.add(item)
            // Captures i so this tab reports i + 1, leaving 0 to the base-info tab.
            item.setOnClickListener {
                selectItem(i + 1)
                selectRelevantItemHandler?.invoke(i + 1)
            }
        }
    }

}
