/*
 * Shows a panel of tiles, one per model, and reports which tile was tapped through a callback. The
 * first setModelList call with a non-empty list places the tiles once; later calls only rebind the
 * tiles that already exist. itemList and boundModels are kept in step by index, so the model a
 * tile shows and the model its click reports always agree. Tapping the panel itself outside any
 * tile hides it.
 */
package com.talvidor.crmv.views

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.RelativeLayout

import com.talvidor.crmv.R
import com.talvidor.crmv.dataModels.PerigonItemModel
import com.talvidor.crmv.helper.DeviceHelper

class FormPerigonView : RelativeLayout {
    constructor(context: Context) : super(context) {
        this.initLayout(context)
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        this.initLayout(context)
    }

    /**
     * Stays null until bindSelectItem is called, so earlier tile taps do nothing.
     */
    private var selectItemHandle: ((PerigonItemModel)->Unit)? = null
    private var contentLayout: RelativeLayout? = null

    private var modelList = emptyList<PerigonItemModel>()

    fun setModelList(modelList: List<PerigonItemModel>) {
        this.modelList = modelList
        // When tiles already exist, the layout is never rebuilt: models past the current tile
        // count are dropped, and tiles past the new list keep their old model.
        if(itemList.isEmpty()) {
            createItemViews()
        } else {
            val count = modelList.size
            for (i in 0 until count) {
                if(itemList.size > i) {
                    itemList[i].setModel(modelList[i])
                    boundModels[i] = modelList[i]
                }
            }
        }
    }

    fun bindSelectItem(handle: (PerigonItemModel) -> Unit) {
        selectItemHandle = handle
    }

    /**
     * Parallel lists: entry i of each belongs to the same tile.
     */
    private val itemList: MutableList<FormPerigonItemView> = mutableListOf()
    private val boundModels: MutableList<PerigonItemModel> = mutableListOf()

    private fun initLayout(context: Context) {
        LayoutInflater.from(context).inflate(R.layout.form_perigon_view, this)
        contentLayout = this.findViewById<View>(R.id.content_layout) as? RelativeLayout
        // The tiles have their own click listeners, so only taps outside them reach this one and
        // hide the panel.
        this.setOnClickListener {
            this.visibility = View.GONE
        }
    }
    private fun createItemViews() {
        contentLayout?.removeAllViews()
        itemList.clear()
        boundModels.clear()
        val count = modelList.size
        // On a screen 1000 px wide, each tile is 300 px and the gap is 25 px, so one row of three
        // ends exactly at 25 + 3 × 325 = 1000.
        val itemSize = (DeviceHelper.getWidthPixels(this.context) * 0.3).toInt()
        val splitHeight = (DeviceHelper.getWidthPixels(this.context) * 0.025).toInt()


        for (i in 0 until modelList.size) {
            val model = modelList[i]
            val itemView = FormPerigonItemView(this.context, itemSize, itemSize)
            itemView.setModel(model)
            val itemLayoutParams = RelativeLayout.LayoutParams(itemSize, itemSize)

            // One item is centered, two or three share a row, four form a 2x2 grid, more go in rows of three
            when (count) {
                1 -> {
                    itemLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE)
                }
                2 -> {
                    // With the 1000 px example, the two tiles start at 175 and 500.
                    itemLayoutParams.leftMargin = (splitHeight + itemSize * 0.5 + (splitHeight + itemSize) * i).toInt()
                }
                3 -> {
                    itemLayoutParams.leftMargin = splitHeight + i * (splitHeight + itemSize)
                }
                4 -> {
                    // Four tiles use the same two columns as the two-tile case, 325 px apart
                    // vertically; tile 3 sits at left 500, top 325.
                    itemLayoutParams.leftMargin = (splitHeight + itemSize * 0.5 + (splitHeight + itemSize) * (i % 2)).toInt()
                    itemLayoutParams.topMargin = (i / 2) * (splitHeight + itemSize)
                }
                else -> {
                    // For five or more tiles, tile 4 goes to column 1, row 1, at left 350, top
                    // 325.
                    itemLayoutParams.leftMargin = (i % 3) * (splitHeight + itemSize) + splitHeight
                    itemLayoutParams.topMargin = (i / 3) * (splitHeight + itemSize)
                }
            }
            contentLayout?.addView(itemView, itemLayoutParams)
            itemList.add(itemView)
            boundModels.add(model)

            // The click reports the model this item currently shows, including after rebinding
            // through setModelList.
            itemView.setOnClickListener {
                // Reads boundModels by the captured index at click time, not the model captured
                // when the tile was built.
                selectItemHandle?.invoke(boundModels[i])
            }
        }
    }

}
