/*
 * Shows one file record: an optional checkbox, a type icon, the name, the size and the creation
 * date. The constructors inflate the layout and look up the children, and setModel fills them all
 * from one model on each call.
 */
package com.talvidor.crmv.views

import android.content.Context
import android.support.constraint.ConstraintLayout
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import com.talvidor.crmv.R
import com.talvidor.crmv.extents.toStringOfDefaultPattern
import com.talvidor.crmv.viewModels.MyFileRecordModel

class MyFileRecordItemView : ConstraintLayout{

    private var checkImageView: ImageView? = null
    private var leftImageView: ImageView? = null
    private var titleTextView: TextView? = null
    private var subtitleTextView: TextView? = null
    private var subtitle2TextView: TextView? = null

    constructor(context: Context) : super(context){
        initLayout(context)
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs){
        initLayout(context)
    }

    private fun initLayout(context: Context){
        LayoutInflater.from(context).inflate(R.layout.my_file_record_item_view, this)
        checkImageView = findViewById<View>(R.id.check_image_view) as? ImageView
        leftImageView = findViewById<View>(R.id.left_image_view) as? ImageView
        titleTextView = findViewById<View>(R.id.title_text_view) as? TextView
        subtitleTextView = findViewById<View>(R.id.subtitle_text_view) as? TextView
        subtitle2TextView = findViewById<View>(R.id.subtitle2_text_view) as? TextView
    }

    fun setModel(model: MyFileRecordModel){
        // When isCheck is false the checkbox is gone and its image is left untouched. When isCheck
        // is true, isSelected picks the selected or the deselected image.
        checkImageView.let {
            it?.visibility = if(model.isCheck) View.VISIBLE else View.GONE

            if(model.isCheck){
                it?.setImageResource(if(model.isSelected) R.mipmap.checkbox_select else R.mipmap.checkbox_deselect)
            }
        }
        // Matching is exact and case-sensitive, so "PDF" or "docx" gets the default icon.
        leftImageView?.setImageResource(when(model.type){
            "pdf" -> R.mipmap.my_file_pdf
            "xls", "xlsx" -> R.mipmap.my_file_excel
            else -> R.mipmap.file_default_icon
        })
        titleTextView?.text = model.name

        subtitleTextView?.let {
            // The size gets two decimals and an M suffix, so 1.5 becomes "1.50M". The default
            // locale picks the decimal mark, so some locales show "1,50M".
            it.text = String.format("%.2fM", model.size)
        }

        subtitle2TextView?.text = model.createDate.toStringOfDefaultPattern()

    }
}
