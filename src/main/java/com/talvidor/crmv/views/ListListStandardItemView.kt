/*
 * Displays one standard list row. Construction inflates the layout and caches its child views,
 * then setModel fills them from a ListListItemModel on each bind. Check mode shows the checkbox
 * and hides the left spacer, and the other mode does the reverse. The two left color strips take
 * the row color or a default color from resources.
 */
package com.talvidor.crmv.views

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import com.talvidor.crmv.R
import com.talvidor.crmv.viewModels.ListListItemModel

public class ListListStandardItemView : LinearLayout {
  private var checkLayout: RelativeLayout? = null
  private var checkImageView: ImageView? = null
  private var leftSpaceView: View? = null
  private var leftColor1View: View? = null
  private var leftColor2View: View? = null
  private var titleTextView: TextView? = null
  private var subtitle1TextView: TextView? = null
  private var subtitle2TextView: TextView? = null

  constructor(context : Context) : super(context) {
    initLayout(context)
  }

  constructor(context : Context, attrs : AttributeSet) : super(context, attrs) {
    initLayout(context)
  }

  constructor(context : Context, attrs : AttributeSet, defStyle : Int) : super(context, attrs, defStyle) {
    initLayout(context)
  }

  private fun initLayout(context : Context) {
    LayoutInflater.from(context).inflate(R.layout.list_list_standard_item_view, this)
    // Unlike the as? casts, these as T? casts give null for a missing id but throw
    // ClassCastException if the view has another type.
    checkLayout = findViewById(R.id.check_layout) as RelativeLayout?
    checkImageView = findViewById(R.id.check_image_view) as ImageView?
    leftSpaceView = findViewById(R.id.left_space_view)
    leftColor1View = findViewById(R.id.left_color1_view)
    leftColor2View = findViewById(R.id.left_color2_view)
    titleTextView = findViewById(R.id.title_text_view) as TextView?
    subtitle1TextView = findViewById(R.id.subtitle1_text_view) as TextView?
    subtitle2TextView = findViewById(R.id.subtitle2_text_view) as TextView?
  }

  public fun setModel(model : ListListItemModel) {
    checkLayout?.visibility = if (model.isCheck) View.VISIBLE else View.GONE
    if (model.isCheck) {
      checkImageView?.setImageResource(if (model.isSelected) R.mipmap.checkbox_select else R.mipmap.checkbox_deselect)
    }
    // The spacer's visibility is always the inverse of the checkbox layout's, so exactly one of
    // the two is visible for any model.
    leftSpaceView?.visibility = if (model.isCheck) View.GONE else View.VISIBLE
    // A rowColor of 0 counts as unset and falls back to the resource color, so a fully transparent
    // row color cannot be requested. Both strips always get the same color.
    if (model.rowColor != 0) {
      leftColor1View?.setBackgroundColor(model.rowColor)
      leftColor2View?.setBackgroundColor(model.rowColor)
    } else {
      leftColor1View?.setBackgroundColor(getResources().getColor(R.color.list_standard_item_left_view_bg_color))
      leftColor2View?.setBackgroundColor(getResources().getColor(R.color.list_standard_item_left_view_bg_color))
    }
    titleTextView?.setText(model.firstVal)
    subtitle1TextView?.setText(model.secondVal)
    subtitle2TextView?.setText(model.thirdVal)
  }
}
