/*
 * An overlay that lists operations and reports the one that is tapped. setModelList stores the
 * list, installs the row click listener and sets a fresh adapter. bindDidSelectItem stores the
 * callback, which is read only when a row is tapped, so the two calls can come in either order.
 * Tapping a row, or the view itself, hides the view with GONE.
 */
package com.talvidor.crmv.views

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.ListView
import android.widget.RelativeLayout
import android.widget.TextView

import com.talvidor.crmv.R
import com.talvidor.crmv.dataModels.OperationModel
import com.talvidor.crmv.helper.OperationHelper

class OperationView : RelativeLayout{

    private var listView: ListView? = null
    private var modelList: List<OperationViewModel> = listOf()
    private var didSelectItemHandle: ((OperationModel) -> Unit)? = null

    constructor(context: Context) : super(context){
        initLayout(context)
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs){
        initLayout(context)
    }

    private fun initLayout(context: Context){
        LayoutInflater.from(context).inflate(R.layout.operation_view, this)

        listView = findViewById<View>(R.id.operation_list_view) as? ListView
        // A tap that reaches this view, rather than landing on a list row, dismisses the overlay.
        setOnClickListener {
            visibility = View.GONE
        }
    }

    fun setModelList(modelList: List<OperationViewModel>){
        this.modelList = modelList

        // The listener reads this.modelList when tapped, so it always sees the latest list. The
        // view is hidden even when the position is past the end, though the callback is then
        // skipped.
        listView?.setOnItemClickListener { _, _, position, _ ->
            visibility = View.GONE
            if(this.modelList.size > position){
                didSelectItemHandle?.invoke(this.modelList[position].model)
            }
        }

        listView?.adapter = OperationAdapter(context, R.layout.operation_list_item, modelList)
    }

    fun bindDidSelectItem(handle: (OperationModel) -> Unit){
        didSelectItemHandle = handle
    }

    private class OperationAdapter(context: Context, private val resource: Int, objects: List<OperationViewModel>) : ArrayAdapter<OperationViewModel>(context, resource, objects){

        /**
         * convertView is reused only when its tag holds a ViewHolder. Otherwise a fresh row is
         * inflated and its image and text views are cached in the tag. A null item returns an
         * empty View.
         */
        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            var listItem = convertView
            var holder = listItem?.tag as? ViewHolder

            if(listItem == null || holder == null){
                listItem = LayoutInflater.from(context).inflate(resource, parent, false)

                val imageView = listItem?.findViewById<View>(R.id.item_image_view) as? ImageView
                val textView = listItem?.findViewById<View>(R.id.item_text_view) as? TextView

                holder = ViewHolder(imageView, textView)

                listItem?.tag = holder
            }

            val item = getItem(position)
            return if(item != null) {
                holder?.imageView?.setImageResource(OperationHelper.getOperationIcon(item.operationId))
                holder?.textView?.text = item.title

                listItem ?: View(context)
            }
            else View(context)
        }

        /**
         * Both views are nullable because a lookup may fail; binding then skips that part.
         */
        private data class ViewHolder(val imageView: ImageView?, val textView: TextView?)
    }

    /**
     * title is the row text, operationId picks the icon through OperationHelper, and model is what
     * the selection callback receives.
     */
    data class OperationViewModel(
            val title: String,
            val operationId: String,
            val model: OperationModel
    )
}
