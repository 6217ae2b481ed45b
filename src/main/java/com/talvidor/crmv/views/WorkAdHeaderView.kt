/*
 * Shows a swipeable banner of advertisement pictures with a page indicator. setModelList builds
 * one ImageView page per model, loads each picture with Glide and installs a fresh adapter on the
 * ViewPager. A tap on a picture passes that model's url to the handler from bindSelectAdPicture.
 */
package com.talvidor.crmv.views

import android.content.Context
import android.support.v4.view.ViewPager
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout

import com.bumptech.glide.Glide
import com.talvidor.crmv.R
import com.talvidor.crmv.adapter.WorkAdViewPagerAdapter
import com.talvidor.crmv.viewModels.WorkAdPictureModel
import com.talvidor.crmv.widget.IndicatorView

/**
 * Describe: 这是一个工作台广告头部视图
 */
class WorkAdHeaderView : RelativeLayout {

    private var viewPager: ViewPager? = null
    private var viewPagerAdapter: WorkAdViewPagerAdapter? = null
    private var indicatorView: IndicatorView? = null

    private var modelList = listOf<WorkAdPictureModel>()

    private var selectAdPictureHandle: ((String) -> Unit)? = null

    constructor(context: Context) : super(context) {
        this.initLayout(context)
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        this.initLayout(context)
    }

    private fun initLayout(context: Context) {
        LayoutInflater.from(context).inflate(R.layout.work_ad_header_view, this)
        this.viewPager = this.findViewById<View>(R.id.view_pager) as? ViewPager
        this.indicatorView = this.findViewById<View>(R.id.indicator_view) as? IndicatorView
    }

    /**
     * Each call builds new pages and a new adapter, replacing the previous set. An empty list
     * leaves the pager with no pages and hides the indicator.
     */
    fun setModelList(modelList: List<WorkAdPictureModel>) {
        this.modelList = modelList
        val viewList = ArrayList<View>()
        for (model in modelList) {
            val imageView = ImageView(this.context)
            imageView.scaleType = ImageView.ScaleType.FIT_XY
            // Glide loads the image asynchronously and shows the default picture until it arrives.
            // FIT_XY stretches the image to fill the page.
            Glide.with(this.context).load(model.filePath).placeholder(R.mipmap.work_ad_default).into(imageView)
            viewList.add(imageView)
            // Each listener captures its own model. A picture whose url is empty ignores taps.
            imageView.setOnClickListener {
                if (model.url.isNotEmpty()) {
                    this.selectAdPictureHandle?.invoke(model.url)
                }
            }
        }
        this.viewPagerAdapter = WorkAdViewPagerAdapter(viewList)
        this.viewPager?.adapter = this.viewPagerAdapter
        // The indicator is shown only for two or more pages. For example, one ad hides it, while
        // three ads show it linked to the pager.
        if (viewList.size < 2) {
            this.indicatorView?.visibility = View.GONE
        } else {
            this.indicatorView?.visibility = View.VISIBLE
            this.indicatorView?.setViewPager(this.viewPager)
        }
    }

    /**
     * The handler receives the tapped picture's url string. A later call replaces it.
     */
    fun bindSelectAdPicture(handle: (String) -> Unit) {
        this.selectAdPictureHandle = handle
    }

}
