/*
 * Shows a vertical list of supplementary clock-in rows and a remark field. The host must call
 * setModelList before the view is created, because onCreateView builds one row view per model at
 * that point. Taps on rows named "certifier" or "location" go to the callbacks registered through
 * bindSelectCertifier and bindLookLocation. The host answers those taps with setCertifier or
 * setLocation, which fill in the matching model and redraw its row. The final data is read back
 * through getModelList and getRemark.
 */
package com.talvidor.crmv.fragment

import android.app.Fragment
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import com.talvidor.crmv.R
import com.talvidor.crmv.extents.parseString
import com.talvidor.crmv.helper.LanguagesHelper
import com.talvidor.crmv.viewModels.WorkAttendanceSupplementClockInItemModel
import com.talvidor.crmv.views.WorkAttendanceSupplementClockInItemView
import org.json.JSONObject

class WorkAttendanceSupplementClockInFragment: Fragment() {
    private var contentView: View? = null
    private var supplementClockInLayout: LinearLayout? = null
    private var remarkEditText: EditText? = null
    private var selectCertifierHandle: (() -> Unit)? = null
    private var lookLocationHandle: (() -> Unit)? = null
    /**
     * Filled in the same loop as modelList is walked, so position i here is the view for
     * modelList[i]; setCertifier and setLocation rely on this to find a row's view.
     */
    private val itemViewList = mutableListOf<WorkAttendanceSupplementClockInItemView>()
    private var modelList = mutableListOf<WorkAttendanceSupplementClockInItemModel>()

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View? {
        contentView = inflater.inflate(R.layout.fragment_work_attendance_supplement_clock_in, container, false)?.apply {
            supplementClockInLayout = this.findViewById<View>(R.id.supplement_layoue) as? LinearLayout
            (this.findViewById<View>(R.id.remark_title_text_view) as? TextView)?.text = LanguagesHelper.uiWorkAttendanceSupplementRemark
            remarkEditText = this.findViewById<View>(R.id.remark_edit_text) as? EditText
        }

        initSupplementClockInLayout()

        return contentView
    }

    private fun initSupplementClockInLayout() {
        // Starts empty for each newly inflated layout, so indexes keep lining up with modelList.
        itemViewList.clear()
        for(index in modelList.indices) {
            val model = modelList[index]
            val itemView = WorkAttendanceSupplementClockInItemView(context)
            itemView.setModel(model, index)
            // Only these two row names get a click handler; all other rows are display-only.
            if(model.name in listOf("certifier", "location")) {
                itemView.bindItemClick {
                    if(model.name == "certifier") {
                        selectCertifierHandle?.invoke()
                    } else {
                        lookLocationHandle?.invoke()
                    }

                    // After the callback runs, the remark field loses focus and the soft keyboard
                    // for this window is closed.
                    remarkEditText?.clearFocus()
                    // 隐藏键盘
                    (activity.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager)?.hideSoftInputFromWindow(contentView?.windowToken, 0)
                }
            }
            supplementClockInLayout?.addView(itemView)
            itemViewList.add(itemView)
        }
    }

    fun setModelList(modelList: List<WorkAttendanceSupplementClockInItemModel>) {
        // The list is copied, but the model objects are shared, so later changes to a model's
        // value are also seen through the caller's references.
        this.modelList = modelList.toMutableList()
    }

    /**
     * Updates only the first "certifier" row: it stores the whole object as the value, shows its
     * "name" field, and redraws that row's view.
     */
    fun setCertifier(value: JSONObject) {
        for(index in modelList.indices) {
            val model = modelList[index]
            if(model.name == "certifier") {
                model.value = value
                model.valueText = value.parseString("name")
                modelList[index] = model
                itemViewList[index].setModel(model, index)
                break
            }
        }
    }

    /**
     * Same as setCertifier, but for the first "location" row, showing the object's "location"
     * field.
     */
    fun setLocation(value: JSONObject) {
        for(index in modelList.indices) {
            val model = modelList[index]
            if(model.name == "location") {
                model.value = value
                model.valueText = value.parseString("location")
                modelList[index] = model
                itemViewList[index].setModel(model, index)
                break
            }
        }
    }

    /**
     * Returns the models, including values already filled in by setCertifier and setLocation.
     */
    fun getModelList(): List<WorkAttendanceSupplementClockInItemModel> = modelList

    fun getRemark(): String = remarkEditText?.text.toString()

    fun bindSelectCertifier(handle: () -> Unit) {
        selectCertifierHandle = handle
    }

    fun bindLookLocation(handle: () -> Unit) {
        lookLocationHandle = handle
    }
}
