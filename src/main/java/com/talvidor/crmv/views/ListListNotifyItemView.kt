/*
 * Displays one notification row in a list. Construction inflates the layout and caches its child
 * views in nullable fields, and setModel fills them from a ListListItemModel each time the row is
 * bound. The checkbox area appears only in check mode, the module icon follows the read flag, and
 * the date line joins two model values.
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
import com.talvidor.crmv.helper.ModuleHelper
import com.talvidor.crmv.viewModels.ListListItemModel

public class ListListNotifyItemView : LinearLayout {
  private var checkLayout: RelativeLayout? = null
  private var checkImageView: ImageView? = null
  private var moduleImageView: ImageView? = null
  private var titleTextView: TextView? = null
  private var contentTextView: TextView? = null
  private var readTextView: TextView? = null
  private var dateCreatedTextView: TextView? = null

  constructor(context : Context) : super(context) {
    initLayout(context)
  }

  constructor(context : Context, attrs : AttributeSet) : super(context, attrs) {
    initLayout(context)
  }

  private fun initLayout(context : Context) {
    LayoutInflater.from(context).inflate(R.layout.list_list_notify_item_view, this)
    // The as? casts leave a field null when the id is missing or the view has another type, and
    // setModel's safe calls then skip that view.
    checkLayout = findViewById(R.id.check_layout) as? RelativeLayout
    checkImageView = findViewById(R.id.check_image_view) as? ImageView
    moduleImageView = findViewById(R.id.module_image_view) as? ImageView
    titleTextView = findViewById(R.id.title_text_view) as? TextView
    contentTextView = findViewById(R.id.content_text_view) as? TextView
    readTextView = findViewById(R.id.read_text_view) as? TextView
    dateCreatedTextView = findViewById(R.id.date_created_text_view) as? TextView
  }

  public fun setModel(model : ListListItemModel) {
    checkLayout?.visibility = if (model.isCheck) View.VISIBLE else View.GONE
    // The checkbox image is set only in check mode. Otherwise it keeps its last image but is
    // hidden along with its layout.
    if (model.isCheck) {
      checkImageView?.setImageResource(if (model.isSelected) R.mipmap.checkbox_select else R.mipmap.checkbox_deselect)
    }
    moduleImageView?.setImageResource(ModuleHelper.getModuleIconOfNotify(model.isRead))
    titleTextView?.setText(model.firstVal)
    contentTextView?.setText(model.secondVal)
    readTextView?.setText(model.thirdVal)
    // An empty fifthVal shows fourthVal alone, while fifthVal "A" with fourthVal "B" gives "A |
    // B".
    dateCreatedTextView?.setText(if (model.fifthVal.length == 0) model.fourthVal else (model.fifthVal + " | " + model.fourthVal))
  }
}
