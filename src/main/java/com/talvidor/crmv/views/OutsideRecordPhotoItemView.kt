/*
 * Shows one outside record entry: setModel copies the model's three texts into the inflated
 * layout, then rebuilds a photo grid from its path list. Each photo is an ImageView filled by
 * Glide and placed in the content layout by absolute left and top margins, five per row, with tile
 * size derived from the device width.
 */
package com.talvidor.crmv.views

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import com.bumptech.glide.Glide
import com.talvidor.crmv.R
import com.talvidor.crmv.helper.DeviceHelper
import com.talvidor.crmv.viewModels.OutsideRecordPhotoItemModel

class OutsideRecordPhotoItemView :  RelativeLayout {

  private var titleTextView: TextView? = null
  private var subtitleTextView: TextView? = null
  private var rightTextView: TextView? = null
  private var contentLayout: RelativeLayout? = null


  constructor(context: Context) : super(context) {
    initLayout(context)
  }

  constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
    initLayout(context)
  }

  private fun initLayout(context: Context) {
    LayoutInflater.from(context).inflate(R.layout.outside_record_photo_item_view, this)

    titleTextView = findViewById(R.id.title_text_view) as? TextView
    subtitleTextView = findViewById(R.id.subtitle_text_view) as? TextView
    rightTextView = findViewById(R.id.right_text_view) as? TextView
    contentLayout = findViewById(R.id.content_layout) as? RelativeLayout
  }

  fun setModel(model: OutsideRecordPhotoItemModel) {
    titleTextView?.text = model.title
    subtitleTextView?.text = model.subtitle
    rightTextView?.text = model.rightText

    showFiles(model.photoPathList)
  }

  private fun showFiles(photoPathList: List<String>) {
    // Clears tiles from an earlier setModel call so rebinding doesn't stack photos; an empty list
    // leaves the layout empty.
    contentLayout?.removeAllViews()

    // Height is 1.5 times the width, so a width of 54 gives a height of 81.
    val fileWidth = getFileWidth()
    val fileHeight = 1.5f * fileWidth

    val padding = 10f

    // Photos are laid out in a grid of five per row
    for ((i, path) in photoPathList.withIndex()) {
      val imageView = ImageView(context)
      Glide.with(context).load(path).placeholder(R.mipmap.default_image).into(imageView)

      // Column is i % 5 and row is i / 5; for i = 7 with width 54 and height 81, left = 64 * 2 =
      // 128 and top = 91 * 1 = 91, before pixel conversion.
      val leftMargin = (fileWidth + padding) * (i % 5)
      val topMargin = (fileHeight + padding) * (i / 5)

      val inageParams = RelativeLayout.LayoutParams( getPxi(fileWidth), getPxi(fileHeight))
      inageParams.leftMargin = getPxi(leftMargin)
      inageParams.topMargin = getPxi(topMargin)

      contentLayout?.addView(imageView, inageParams)
    }
  }

  private fun getFileWidth(): Float {
    val padding = 25
    val spacing = 10
    val photoCount = 5

    // Takes 25 off each side and 10 for each of the four gaps, then divides by five in integer
    // arithmetic, dropping any remainder: a width of 360 gives (360 - 50 - 40) / 5 = 54.
    return ((DeviceHelper.getWidth(context) - padding * 2 - spacing * (photoCount - 1))/photoCount).toFloat()
  }

  private fun getPxi(dpValue: Float): Int {
    return DeviceHelper.getPixel(context, dpValue)
  }

}
