/*
 * Turns FormFieldViewModel items into form rows: splitter-type fields get a FormSplitterView and
 * every other field gets a FormFieldView, each reused from convertView when it is of the same
 * type. Row events are forwarded, together with the row's model, to handlers the host sets through
 * the bind methods. These events are click, navigation, title click, clear, call, picture preview,
 * finished edit and splitter open. Each forwarding lambda reads its handler field only when it
 * fires, so a handler bound after rows are drawn still receives later events, and an unbound one
 * is skipped. The rows come from modelList, which updateModelList replaces and updateModel
 * patches.
 */
package com.talvidor.crmv.adapter

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter

import com.talvidor.crmv.dataModels.FieldModel
import com.talvidor.crmv.viewModels.FormFieldViewModel
import com.talvidor.crmv.views.FormFieldView
import com.talvidor.crmv.views.FormSplitterView

class FormListAdapter(
    context: Context,
    resource: Int,
    objects: MutableList<FormFieldViewModel>
) : ArrayAdapter<FormFieldViewModel>(context, resource, objects) {
    /**
     * Starts as the constructor list, and getCount and getItem read only this field.
     */
    private var modelList: List<FormFieldViewModel> = objects
    private var itemClickHandle: ((FormFieldViewModel) -> Unit)? = null
    private var itemNavClickHandle: ((FormFieldViewModel) -> Unit)? = null
    private var splitterOpenHandle: ((FormFieldViewModel) -> Unit)? = null
    private var clearHandle: ((FormFieldViewModel) -> Unit)? = null
    private var itemClickTitleHandler: ((FormFieldViewModel) -> Unit)? = null
    private var callHandle: ((FormFieldViewModel) -> Unit)? = null
    private var showBigPictureHandle: ((path: String) -> Unit)? = null
    /**
     * Receives the row's model and the value passed back when that row finishes editing.
     */
    private var completeEditingHandler: ((FormFieldViewModel, value: String) -> Unit)? = null

    override fun getCount(): Int {
        return modelList.size
    }

    override fun getItem(position: Int): FormFieldViewModel {
        return modelList[position]
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val fieldModel = getItem(position)

        // Splitter rows carry only the open callback, and none of the field handlers below are
        // attached to them.
        if (fieldModel.fieldModel.xtype ==
            FieldModel.FieldType.SPLITTER) {
            val splitterView = (convertView as? FormSplitterView) ?: FormSplitterView(context)
            splitterView.setModel(fieldModel)
            splitterView.bindOpen {
                splitterOpenHandle?.invoke(fieldModel)
            }

            return splitterView
        } else {
            val itemModel = getItem(position)

            if (itemModel.fieldModel.xtype == FieldModel.FieldType.SPLITTER) {
                val splitterView = (convertView as? FormSplitterView) ?: FormSplitterView(context)
                splitterView.setModel(itemModel)
                splitterView.bindOpen {
                    splitterOpenHandle?.invoke(itemModel)
                }

                return splitterView
            }

            val formFieldView = (convertView as? FormFieldView) ?: FormFieldView(context)
            formFieldView.setModel(itemModel)
            formFieldView.bindClick {
                // Before a click is forwarded, quickEditEndEdit is called on each FormFieldView
                // child currently attached to the parent. Rows scrolled off screen are not
                // children and are not reached.
                for (i in 0 until parent.childCount) {
                    val view = parent.getChildAt(i)
                    val itemView = view as? FormFieldView
                    itemView?.quickEditEndEdit()

                }

                itemClickHandle?.invoke(itemModel)
            }

            // Only location fields get the navigation callback.
            if (itemModel.fieldModel.xtype == FieldModel.FieldType.LOCATION_FIELD) {
                formFieldView.bindNavClick {
                    for (i in 0 until parent.childCount) {
                        val view = parent.getChildAt(i)
                        val itemView = view as? FormFieldView
                        itemView?.quickEditEndEdit()
                    }
                    itemNavClickHandle?.invoke(itemModel)
                }
            }

            formFieldView.bindClickTitle {
                itemClickTitleHandler?.invoke(itemModel)
            }

            formFieldView.bindClear {
                clearHandle?.invoke(itemModel)
            }

            formFieldView.bindCall {
                callHandle?.invoke(itemModel)
            }

            formFieldView.bindShowBigPicture { path ->
                showBigPictureHandle?.invoke(path)
            }

            formFieldView.bindCompleteEditing { value ->
                completeEditingHandler?.invoke(itemModel, value)
            }

            return formFieldView
        }
    }

    /**
     * Replaces the whole list and redraws, with no per-item comparison.
     */
    fun updateModelList(modelList: List<FormFieldViewModel>) {
        this.modelList = modelList
        notifyDataSetChanged()
    }

    fun updateModel(model: FormFieldViewModel) {
        // Builds a new list in which each entry whose index equals model.index is swapped for
        // model. For example, with items of index 0, 1 and 2 and a model.index of 1, only the
        // middle one is replaced. With no match the contents stay the same, but the list still
        // redraws.
        modelList = modelList.map {
            if (it.index == model.index) {
                return@map model
            } else {
                return@map it
            }
        }

        notifyDataSetChanged()
    }

    fun bindItemClick(handle: (model: FormFieldViewModel) -> Unit) {
        itemClickHandle = handle
    }

    fun bindItemNavClick(handle: (model: FormFieldViewModel) -> Unit) {
        itemNavClickHandle = handle
    }

    fun bindItemClickTitle(handler: (model: FormFieldViewModel) -> Unit) {
        itemClickTitleHandler = handler
    }

    fun bindSplitterOpen(handle: (model: FormFieldViewModel) -> Unit) {
        splitterOpenHandle = handle
    }

    fun bindClear(handle: (model: FormFieldViewModel) -> Unit) {
        clearHandle = handle
    }

    fun bindCall(handle: (model: FormFieldViewModel) -> Unit) {
        callHandle = handle
    }

    fun bindShowBigPicture(handle: (path: String) -> Unit) {
        showBigPictureHandle = handle
    }

    fun bindCompleteEditing(handler: (model: FormFieldViewModel, value: String) -> Unit) {
        completeEditingHandler = handler
    }
}
