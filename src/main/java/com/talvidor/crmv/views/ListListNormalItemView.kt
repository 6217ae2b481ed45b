/*
 * Renders one list row from a ListListItemModel: a title, up to two lines of sub-values, a
 * checkbox, a module image, and an expandable summary text. setModel copies the model's values and
 * visual state into the views and keeps the model. The expand arrow's click handler flips
 * isShowContent on that kept model, resizes the summary and reports the new state through the
 * callback set by bindItemShowContent. Because the expanded state lives in the model, a later
 * setModel call restores it. visibleSecondLayout and visibleContentLayout let the caller decide
 * separately whether the second line and the summary appear.
 */
package com.talvidor.crmv.views

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import com.bumptech.glide.Glide
import com.talvidor.crmv.R
import com.talvidor.crmv.helper.DeviceHelper
import com.talvidor.crmv.helper.ModuleHelper
import com.talvidor.crmv.helper.strWidth
import com.talvidor.crmv.viewModels.ListListItemModel

/**
 * Simple Introduction：列表普通item视图</br>
 */
class ListListNormalItemView : LinearLayout {

    /** item显示模型 */
    private var model: ListListItemModel? = null
    /** 显示详情回调 */
    private var showContentHandler: ((Boolean) -> Unit)? = null

    /** 选项框布局 */
    private var checkLayout: RelativeLayout? = null
    /** 选项框 */
    private var checkImageView: ImageView? = null
    /** 内容布局 */
    private var contentLayout: RelativeLayout? = null
    /** 模块标识 */
    private var moduleImageView: ImageView? = null
    /** 标题 */
    private var titleTextView: TextView? = null
    /** 子内容 */
    private var subtitleTextView: TextView? = null
    /** 右侧内容 */
    private var rightTextView: TextView? = null
    /** 第二布局 */
    private var secondLayout: LinearLayout? = null
    /** 第二行子内容 */
    private var subtitle2TextView: TextView? = null
    /** 第二行右侧内容 */
    private var right2TextView: TextView? = null
    /** 摘要 */
    private var contentTextView: TextView? = null
    /** 显示摘要图标 */
    private var showContentImageView: ImageView? = null
    /** 颜色条 */
    private var splitColorBarView: View? = null

    //region 生命周期

    constructor(context: Context)
            : super(context) {
        this.initLayout(context)
    }

    constructor(context: Context, attrs: AttributeSet)
            : super(context, attrs) {
        this.initLayout(context)
    }

    private fun initLayout(context: Context) {
        LayoutInflater.from(context).inflate(R.layout.list_list_normal_item_view, this)
        checkLayout = findViewById<View>(R.id.check_layout) as? RelativeLayout
        checkImageView = findViewById<View>(R.id.check_image_view) as? ImageView
        contentLayout = findViewById<View>(R.id.content_layout) as? RelativeLayout
        moduleImageView = findViewById<View>(R.id.module_image_view) as? ImageView
        titleTextView = findViewById<View>(R.id.title_text_view) as? TextView
        subtitleTextView = findViewById<View>(R.id.subtitle_text_view) as? TextView
        rightTextView = findViewById<View>(R.id.right_text_view) as? TextView
        secondLayout = findViewById<View>(R.id.second_layout) as? LinearLayout
        subtitle2TextView = findViewById<View>(R.id.subtitle2_text_view) as? TextView
        right2TextView = findViewById<View>(R.id.right2_text_view) as? TextView
        contentTextView = findViewById<View>(R.id.content_text_view) as? TextView
        showContentImageView = findViewById<View>(R.id.show_content_image_view) as? ImageView
        splitColorBarView = findViewById(R.id.split_color_bar_view)
        // The toggle writes isShowContent back into the model, so a recycled row bound to the same
        // model shows the same state again. The click does nothing until setModel has been called,
        // because model is null before then.
        showContentImageView?.setOnClickListener {
            model?.run {
                this.isShowContent = !this.isShowContent
                if (this.isShowContent) {
                    val param = contentTextView?.layoutParams
                    param?.height = RelativeLayout.LayoutParams.WRAP_CONTENT
                    contentTextView?.layoutParams = param
                    showContentImageView?.setImageResource(R.mipmap.arrow_top_blue)
                } else {
                    val param = contentTextView?.layoutParams
                    // Collapsed height is a fixed 30, converted through getPxi, which clips longer
                    // summaries. Expanded height is WRAP_CONTENT.
                    param?.height = getPxi(30f)
                    contentTextView?.layoutParams = param
                    showContentImageView?.setImageResource(R.mipmap.arrow_bottom_gray)
                }
                // The handler receives the new state after the layout change, letting the owner
                // react, for example by relayouting the list.
                showContentHandler?.invoke(this.isShowContent)
            }
        }
    }

    //endregion

    //region 公共函数

    /**
     * 设置模型
     */
    fun setModel(model: ListListItemModel) {
        this.model = model
        // The checkbox area shows only in check mode, and the selection image is refreshed only
        // then.
        checkLayout?.visibility = if (model.isCheck) View.VISIBLE else View.GONE
        if (model.isCheck) {
            checkImageView?.setImageResource(if (model.isSelected) R.mipmap.checkbox_select else R.mipmap.checkbox_deselect)
        }
        moduleImageView?.visibility = if (!model.isLogoHidden) View.VISIBLE else View.GONE
        titleTextView?.text = model.firstVal
        subtitleTextView?.text = model.secondVal
        rightTextView?.text = model.thirdVal
        subtitle2TextView?.text = model.fourthVal
        right2TextView?.text = model.fifthVal
        // The summary text shows the same fourthVal as the second-line subtitle.
        contentTextView?.text = model.fourthVal
        // A rowColor of 0 means no custom color. In that case the title falls back to black and
        // every other text to gray. Setting colors in both branches keeps a recycled row from
        // keeping another row's color.
        if (model.rowColor != 0) {
            titleTextView?.setTextColor(model.rowColor)
            subtitleTextView?.setTextColor(model.rowColor)
            rightTextView?.setTextColor(model.rowColor)
            subtitle2TextView?.setTextColor(model.rowColor)
            right2TextView?.setTextColor(model.rowColor)
            contentTextView?.setTextColor(model.rowColor)
        } else {
            titleTextView?.setTextColor(Color.BLACK)
            subtitleTextView?.setTextColor(Color.GRAY)
            rightTextView?.setTextColor(Color.GRAY)
            subtitle2TextView?.setTextColor(Color.GRAY)
            right2TextView?.setTextColor(Color.GRAY)
            contentTextView?.setTextColor(Color.GRAY)
        }
        val imageUrl = model.imageUrl
        // An image URL is loaded with a placeholder. Otherwise Glide.clear cancels any load still
        // pending for this view, so a late image from a previous binding cannot overwrite the
        // module icon set next.
        if (!imageUrl.isNullOrEmpty()) {
            Glide.with(context)
                    .load(imageUrl)
                    .placeholder(R.mipmap.default_image)
                    .into(moduleImageView)
        } else {
            moduleImageView?.let { Glide.clear(it) }
            moduleImageView?.setImageResource(ModuleHelper.getModuleIcon(model.moduleId))
        }
        // Applies the same height and arrow rules as the click handler, so the row matches the
        // stored expanded state.
        if (model.isShowContent) {
            val param = contentTextView?.layoutParams
            param?.height = RelativeLayout.LayoutParams.WRAP_CONTENT
            contentTextView?.layoutParams = param
            showContentImageView?.setImageResource(R.mipmap.arrow_top_blue)
        } else {
            val param = contentTextView?.layoutParams
            param?.height = getPxi(30f)
            contentTextView?.layoutParams = param
            showContentImageView?.setImageResource(R.mipmap.arrow_bottom_gray)
        }
    }

    /**
     * 显示隐藏第二行
     */
    fun visibleSecondLayout(isVisible: Boolean) {
        secondLayout?.visibility = if (isVisible) View.VISIBLE else View.GONE
    }

    /**
     * 显示隐藏摘要
     */
    fun visibleContentLayout(isVisible: Boolean) {
        // Hiding the summary also hides the arrow, because the condition requires isVisible.
        contentTextView?.visibility = if (isVisible) View.VISIBLE else View.GONE
        // The arrow shows only when the measured width of fourthVal, taken with 13f, is at least
        // twice the available width, which is the device width minus 160. For example, with a
        // width of 360 the available width is 200, so a text width of 420 shows the arrow and 380
        // does not. With no model or no fourthVal, strLen is 0 and the arrow stays hidden.
        val strLen = model?.fourthVal?.strWidth(13f) ?: 0
        val contentW = DeviceHelper.getWidth(context) - 160f
        if (isVisible && strLen >= contentW * 2) {
            showContentImageView?.visibility = View.VISIBLE
        } else {
            showContentImageView?.visibility = View.GONE
        }
    }

    /**
     * 绑定显示详情回调
     */
    fun bindItemShowContent(handler: (Boolean) -> Unit) {
        // Only one handler is kept, and each call replaces the previous one.
        this.showContentHandler = handler
    }

    //endregion

    //region 私有函数

    private fun getPxi(dpValue: Float): Int {
        // Converts a dp value to whole pixels for this view's context, as used for the 30
        // collapsed summary height.
        return DeviceHelper.getPixel(context, dpValue)
    }

    //endregion

}
