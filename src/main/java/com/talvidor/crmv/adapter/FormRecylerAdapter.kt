/*
 * Feeds a RecyclerView with form field view models and shows each one as one of three row views: a
 * splitter, a text field or an image field. setData replaces the list and refreshes every row.
 * getItemViewType picks a row type from the field's xtype and showType, and onCreateViewHolder
 * builds the matching custom view. onBindViewHolder gives that view its model and connects the
 * view's callbacks to the handler lambdas that the bind methods store. Each callback reads its
 * handler only when it fires and skips it if none is set, so handlers can be set before or after
 * data arrives.
 */
package com.talvidor.crmv.adapter

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.talvidor.crmv.R
import com.talvidor.crmv.dataModels.FieldModel
import com.talvidor.crmv.viewModels.FormFieldViewModel
import com.talvidor.crmv.views.FormFieldViewNew
import com.talvidor.crmv.views.FormFieldViewNewImage
import com.talvidor.crmv.views.FormSplitterView

public class FormRecylerAdapter(val context: Context) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    companion object {
        /**
         * Type codes returned by getItemViewType and compared in onCreateViewHolder and
         * onBindViewHolder, so the three values must stay distinct.
         */
        val TYPE_SP = 0
        var TYPE_NORMAL = 1
            private set
        var TYPE_IMAGE = 2
            private set
    }

    /**
     * Row callbacks read list[position] only when they fire, so they pass along whatever model is
     * stored at that index at that moment.
     */
    var list: MutableList<FormFieldViewModel> = mutableListOf()
    private var itemClickListener: MyclickListener? = null
    private var itemClickHandle: ((model: FormFieldViewModel) -> Unit)? = null
    private var splitterOpenHandle: ((model: FormFieldViewModel) -> Unit)? = null
    private var itemClickTitleHandler: ((model: FormFieldViewModel) -> Unit)? = null
    private var clearHandle: ((model: FormFieldViewModel) -> Unit)? = null
    private var callHandle: ((model: FormFieldViewModel) -> Unit)? = null
    private var completeEditingHandler: ((model: FormFieldViewModel, value: String) -> Unit)? = null
    private var showBigPictureHandle: ((id: String) -> Unit)? = null
    private var overBlock: (() -> Unit)? = null

    public interface MyclickListener {
        fun onItemClickListener(postion: Int)

    }

    /**
     * Copies the incoming models into this adapter's own list, so later changes to the caller's
     * list do not reach the adapter until setData is called again.
     */
    fun setData(data: List<FormFieldViewModel>) {
        list.clear()
        list.addAll(data)
        notifyDataSetChanged()
    }

    /**
     * Any viewType other than TYPE_SP or TYPE_NORMAL gets the image view, so TYPE_IMAGE is the
     * fallback case.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        if (viewType == TYPE_SP) {
            val v = FormSplitterView(context)
            return SpliterViewHolder(itemView = v)

        } else if (viewType == TYPE_NORMAL) {
            var view = FormFieldViewNew(context)
            return FormFieldViewHolder(itemView = view)

        } else {
            var view = FormFieldViewNewImage(context)
            return FormFieldImageViewHolder(itemView = view)
        }
    }

    class SpliterViewHolder : RecyclerView.ViewHolder {
        constructor(itemView: View) : super(itemView) {
        }

        fun setData(model: FormFieldViewModel) {
            (itemView as FormSplitterView).setModel(model)
        }
    }

    class FormFieldViewHolder : RecyclerView.ViewHolder {

        /**
         * These lookups run when the holder is built, so the FormFieldViewNew layout has to
         * contain both ids.
         */
        val tit: TextView = itemView.findViewById(R.id.title_text_view)
        val showContext: TextView = itemView.findViewById(R.id.showContentView)
        constructor(itemView: View) : super(itemView) {
        }

        fun setData(model: FormFieldViewModel) {
            (itemView as FormFieldViewNew).model = model
        }


    }

    class FormFieldImageViewHolder : RecyclerView.ViewHolder {

        constructor(itemView: View) : super(itemView) {

        }

        fun setData(model: FormFieldViewModel) {
            (itemView as FormFieldViewNewImage).setModel(model)
        }


    }

    /**
     * A SPLITTER xtype gives 0 whatever its showType is; otherwise a STRING showType gives 1 and
     * any other showType gives 2.
     */
    override fun getItemViewType(position: Int): Int {
        val model = list[position]
        return if (model.fieldModel.xtype == FieldModel.FieldType.SPLITTER) TYPE_SP else if (model.showType == FormFieldViewModel.ShowType.STRING) TYPE_NORMAL else TYPE_IMAGE
    }

    override fun getItemCount(): Int {
        return if (list.size > 0) list.size else 0
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder?, position: Int) {
        // The type is worked out again from the position, so each cast below matches the holder
        // that onCreateViewHolder made for the same type.
        val type = getItemViewType(position)
        if (type == TYPE_SP) {
            (holder as SpliterViewHolder).setData(list[position])
            holder.itemView.setOnClickListener {
                System.out.print("ggg")
                if (itemClickListener != null) {
                    itemClickListener!!.onItemClickListener(position)
                }
            }
            (holder.itemView as FormSplitterView).bindOpen() {
                // The splitter's open action forwards this row's model to the handler set by
                // bindSplitterOpen.
                splitterOpenHandle?.invoke(list[position])
            }
        } else if (type == TYPE_NORMAL) {
            // While this flag is set, RecyclerView does not reuse this text-row holder for another
            // position.
            holder?.setIsRecyclable(false)
            (holder as FormFieldViewHolder).setData(list[position])
            holder.itemView.setOnClickListener {
                if (itemClickListener != null) {
                    itemClickListener!!.onItemClickListener(position)
                }
            }
            (holder.itemView as FormFieldViewNew).bindNavClick() {
                itemClickHandle?.invoke(list[position])
            }
            (holder.itemView as FormFieldViewNew).bindUpdateModel { text: String, model: FormFieldViewModel ->
                model.setFieldValue(text)
            }
            (holder.itemView as FormFieldViewNew).bindClickTitle() {
                itemClickTitleHandler?.invoke(list[position])
            }
            (holder.itemView as FormFieldViewNew).bindClear() {
                // The clear handler gets the model that the view passes back, not list[position].
                clearHandle?.invoke(it)
            }
            (holder.itemView as FormFieldViewNew).bindCall() {
                callHandle?.invoke(list[position])
            }
            (holder.itemView as FormFieldViewNew).bindCompleteEditing {
                // The handler receives the row's model together with the string reported by the
                // view.
                completeEditingHandler?.invoke(list[position], it)
            }
        } else if (type == TYPE_IMAGE) {
            (holder as FormFieldImageViewHolder).setData(list[position])

            holder.itemView.setOnClickListener {
                if (itemClickListener != null) {
                    itemClickListener!!.onItemClickListener(position)
                }
            }
            (holder.itemView as FormFieldViewNewImage).bindNavClick() {
                itemClickHandle?.invoke(list[position])
            }
            (holder.itemView as FormFieldViewNewImage).bindShowBigPicture {
                // Passes on the id string that the image view supplies.
                showBigPictureHandle?.invoke(it)
            }
        }
    }

    /**
     * 外部调用这个跳转
     */
    fun bindItemClick(handle: (model: FormFieldViewModel) -> Unit) {
        // Text rows and image rows both use this handler for their navigation clicks.
        itemClickHandle = handle
    }

    fun bindSplitterOpen(handle: (model: FormFieldViewModel) -> Unit) {
        splitterOpenHandle = handle
    }

    fun bindItemClickTitle(handler: (model: FormFieldViewModel) -> Unit) {
        itemClickTitleHandler = handler
    }

    fun bindClear(handle: (model: FormFieldViewModel) -> Unit) {
        clearHandle = handle
    }

    fun bindCall(handle: (model: FormFieldViewModel) -> Unit) {
        callHandle = handle
    }

    /**
     * Receives the position for taps on any row type; passing null stops those callbacks.
     */
    fun setOnItemClickListener(listener: MyclickListener?) {
        itemClickListener = listener
    }

    fun bindCompleteEditing(handler: (model: FormFieldViewModel, value: String) -> Unit) {
        completeEditingHandler = handler
    }

    fun bindShowBigPicture(handle: (id: String) -> Unit) {
        showBigPictureHandle = handle
    }
}
