/*
 * Renders a titled group of menu items as a grid four columns wide, with a toggle image when the
 * group holds more than four items. setModel fills the title, picks the toggle icon and rebuilds
 * the grid. Tapping the toggle flips model.isOpen on the shared model and passes it to
 * openGroupHandle. The view does not redraw itself there, so the grid changes only when setModel
 * is called again. setIsOneGroup also changes what setContentLayout shows, so it must come before
 * setModel to take effect.
 */
package com.talvidor.crmv.views

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import com.talvidor.crmv.R
import com.talvidor.crmv.helper.DeviceHelper
import com.talvidor.crmv.helper.ModuleHelper
import com.talvidor.crmv.viewModels.WorkMenuGroupModel
import com.talvidor.crmv.viewModels.WorkMenuModel

class WorkMenuGroupView : LinearLayout {

    constructor(context: Context) : super(context) {
        initLayout(context)
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        initLayout(context)
    }

    private var isLast = false
    private var isOneGroup: Boolean = false
    fun setIsLast(isLast: Boolean){
        this.isLast = isLast
        // Calling this with false after setIsOneGroup(true) makes the spacer visible again, so the
        // order of these two calls matters.
        spaceView?.visibility = if (isLast) View.GONE else View.VISIBLE
    }

    /**
     * Only hides views; passing false does not restore the header or spacer.
     */
    fun setIsOneGroup(isOneGroup: Boolean){
        this.isOneGroup = isOneGroup

        if (isOneGroup){
            headerLayout?.visibility = View.GONE

            spaceView?.visibility = View.GONE
        }
    }

    fun bindOpenGroup(handle: (group: WorkMenuGroupModel) ->Unit){
        openGroupHandle = handle
    }

    fun bindSelectItem(handle: (model: WorkMenuModel) ->Unit){
        selectItemHandle = handle
    }

    private fun initLayout(context: Context) {
        val layoutInflater = LayoutInflater.from(context)
        layoutInflater.inflate(R.layout.work_menu_group_view, this)
        headerLayout = findViewById<View>(R.id.header_layout) as? RelativeLayout
        titleTextView = findViewById<View>(R.id.title_text_view) as? TextView
        rightImageView = findViewById<View>(R.id.right_image_view) as? ImageView
        contentLayout = findViewById<View>(R.id.content_layout) as? RelativeLayout
        spaceView = findViewById(R.id.space_view)
        rightImageView?.setOnClickListener {
            if (model != null){
                // Mutates the caller's model in place, so the caller sees the new isOpen state
                // when it rebuilds.
                model?.isOpen = !model!!.isOpen
                openGroupHandle?.invoke(model!!)
            }
        }
    }

    private var  headerLayout: RelativeLayout? = null
    private var titleTextView: TextView? = null
    private var rightImageView: ImageView? = null
    private var contentLayout: RelativeLayout? =null
    private var spaceView: View? = null

    private var model: WorkMenuGroupModel? =null
    fun setModel(model: WorkMenuGroupModel){
        this.model = model
        titleTextView?.text = model.title
        // Four or fewer items fit in one row, so no toggle is offered.
        if (model.menuList.size <= 4){
            rightImageView?.visibility = View.GONE
        }else{
            rightImageView?.visibility = View.VISIBLE
            // An open group shows the close icon and a collapsed one shows the open icon.
            rightImageView?.setImageResource( if (model.isOpen) R.mipmap.work_close else R.mipmap.work_open)
        }
        setContentLayout(model)
    }

    @SuppressLint("InflateParams")
    private fun setContentLayout(model: WorkMenuGroupModel){
        // Clears earlier items so that repeated setModel calls do not stack duplicate cells.
        contentLayout?.removeAllViews()
        // The column width is a quarter of DeviceHelper.getWidth, and it goes through getPxi along
        // with the fixed 110 row height.
        val business = (DeviceHelper.getWidth(context) / 4).toFloat()
        val count = model.menuList.size
        for (i in 0 until count){
            // A collapsed group in multi-group mode keeps only indices 0 to 3. For example, with
            // 10 items it shows 4 when closed and 10 across three rows when open. A single group
            // always shows everything.
            if ((!model.isOpen && i >= 4) && !isOneGroup){
                continue
            }
            val item = model.menuList[i]
            // Inflated without a parent; its size and position come from the params built below.
            val itemView = LayoutInflater.from(context).inflate(R.layout.work_menu_item_view, null,false)

            //icon
            val iconImageView = itemView.findViewById<View>(R.id.icon_image_view) as? ImageView

            //number
            val recordsNumberView = itemView.findViewById<TextView>(R.id.records_num_text_view)

            //title
            val titleTextView = itemView.findViewById<View>(R.id.title_text_view) as? TextView

            iconImageView?.setImageResource(ModuleHelper.getModuleIcon(item.moduleId))
            titleTextView?.text = item.title

            // A count of 0 leaves the badge as the layout defines it; each rebuild inflates fresh
            // cells, so no old count carries over.
            if (item.recordsNum != 0){
                recordsNumberView.visibility = View.VISIBLE
                recordsNumberView.text = item.recordsNum.toString()
            }

            val param = RelativeLayout.LayoutParams(getPxi(business), getPxi(110f))
            // Cells are placed by margins inside the RelativeLayout. For example, i = 5 gives
            // column 5 % 4 = 1 and row 5 / 4 = 1, so left = business and top = 110 before
            // conversion.
            param.leftMargin = getPxi((i % 4) * business)
            param.topMargin = getPxi((i / 4) * 110f)
            contentLayout?.addView(itemView, param)

            itemView.setOnClickListener {
                // Each listener captures its own item from this loop pass.
                selectItemHandle?.invoke(item)
            }
        }
    }

    private fun getPxi(dpValue: Float): Int{
        return DeviceHelper.getPixel(context, dpValue)
    }

    private var openGroupHandle: ((model: WorkMenuGroupModel) -> Unit)? = null
    private var selectItemHandle: ((model: WorkMenuModel) -> Unit)? = null
}
