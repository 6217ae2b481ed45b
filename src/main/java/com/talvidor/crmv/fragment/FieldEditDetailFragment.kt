/*
 * Shows a field's detail rows, held as a list of JSON objects, in a list that has an optional add
 * row and an edit mode for picking rows to delete. The host calls the setters and bind methods
 * before the view is created, because onCreateView reads readOnly, addEnable and fieldModel once.
 * setFieldValue parses a JSON array string into detailList, and refreshList rebuilds the adapter
 * from it. updateDetailList and a deleting editResultComplete post an UPDATE_FIELD_VALUE event
 * carrying the new array. In edit mode, tapped row indices collect in selectedRowsSet until
 * editResultComplete ends the mode.
 */
package com.talvidor.crmv.fragment

import android.app.Fragment
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ListView
import android.widget.RelativeLayout
import android.widget.TextView

import com.talvidor.crmv.R
import com.talvidor.crmv.adapter.ListListAdapter
import com.talvidor.crmv.dataModels.FieldModel
import com.talvidor.crmv.dataModels.ViewModel
import com.talvidor.crmv.extents.parseString
import com.talvidor.crmv.extents.toJSONArray
import com.talvidor.crmv.extents.toJSONList
import com.talvidor.crmv.extents.toJSONObject
import com.talvidor.crmv.helper.FieldHelper
import com.talvidor.crmv.helper.LanguagesHelper
import com.talvidor.crmv.service.EventBusMessage
import com.talvidor.crmv.service.EventBusMessageType
import com.talvidor.crmv.service.EventBusService
import com.talvidor.crmv.viewModels.ListListItemModel

import org.json.JSONObject

class FieldEditDetailFragment : Fragment() {
    private var fieldModel: FieldModel? = null
    private var viewModel: ViewModel? = null
    private var superFormValues: JSONObject? = null
    private var detailList : List<JSONObject> = listOf()
    private var listAdapter: ListListAdapter? = null
    private var isEditMode : Boolean = false
    /**
     * Starts as true, so the add row stays hidden and editRow is never set until the host calls
     * setReadOnly(false).
     */
    private var readOnly : Boolean = true
    private var addEnable : Boolean = true
    /**
     * Holds positions in detailList, not row identities, so the indices are only meaningful while
     * the list keeps its current order.
     */
    private val selectedRowsSet = mutableSetOf<Int>()

    private var addLayout: RelativeLayout? = null
    private var addTitleTextView: TextView? = null
    private var listView: ListView? = null

    fun getDetailList():List<JSONObject>{return detailList}
    fun getEditRow(): Int? {  return editRow }

    /**
     * Holds the index of the last tapped row when the fragment is not read-only, and is null after
     * the add row is tapped, which lets the host tell an edit from a new row.
     */
    private var editRow : Int? = null
    private var addHandle : (()->Unit)? = null
    private var didSelectedItemHandle : ((JSONObject)->Unit)? = null
    private var updateEditTitleHandle : ((String)->Unit)? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        val view = inflater.inflate(R.layout.fragment_field_edit_detail, container, false)

        addLayout = view.findViewById<View>(R.id.add_layout) as? RelativeLayout
        addTitleTextView = view.findViewById<View>(R.id.add_title_text_view) as? TextView
        listView = view.findViewById<View>(R.id.list_view) as? ListView

        initAddLayout()
        initListView()

        return view
    }

    private fun initAddLayout()
    {
        // This check runs only from onCreateView, so later calls to setReadOnly or setAddEnable
        // change the add row only when openEditMode(false) runs.
        if (readOnly == false && addEnable == true) {
            addLayout?.visibility = View.VISIBLE
            val title = this.fieldModel?.label ?: LanguagesHelper.operationAdd
            addTitleTextView?.text = title

            addLayout?.setOnClickListener{
                // Clears any earlier row index before the host's add callback runs, so the next
                // result is taken as a new row.
                editRow = null
                addHandle?.invoke()
            }
        }
    }

    private fun initListView()
    {
        listView?.setOnItemClickListener(object : AdapterView.OnItemClickListener {
            override fun onItemClick (parent: AdapterView<*>?, view: View?, pos: Int, id: Long) {
                val list : List<JSONObject> = detailList

                // Ignores a tap on a position that detailList no longer has.
                if (list.size > pos) {

                    // Records the row in edit mode as well, not only when opening a single item.
                    if (readOnly == false) {
                        editRow = pos
                    }

                    val item: JSONObject = list[pos]

                    if (isEditMode) {
                        didSelectRowOfEditMode(pos)
                    } else {
                        didSelectedItemHandle?.invoke(item)
                    }
                }
            }
        })

        refreshList()
    }

    fun setReadOnly(readOnly: Boolean)
    {
        this.readOnly = readOnly
    }

    fun setAddEnable(enable: Boolean)
    {
        this.addEnable = enable
    }


    fun setFieldModel(model: FieldModel)
    {
        this.fieldModel = model
    }

    fun setViewModel(model: ViewModel)
    {
        this.viewModel = model
    }

    fun setSuperFormValues(superFormValues: JSONObject)
    {
        this.superFormValues = superFormValues
    }

    fun setFieldValue(value: String)
    {
        // An empty string keeps whatever list was already loaded rather than clearing it.
        if (value.isEmpty()) {
            return
        }

        this.detailList = value.toJSONArray().toJSONList()

        // Rows are reordered by localSortSet when it is present, so indices refer to the sorted
        // order.
        if (this.fieldModel?.localSortSet != null) {
            this.detailList = FieldHelper.sortDetailsData(this.detailList.toMutableList(), this.fieldModel!!.localSortSet!!)
        }
    }

    fun getFieldValue(): String
    {
        return this.detailList.toJSONArray().toString()
    }

    /**
     * Replaces the rows, sorts them, redraws the list and tells listeners; for example, a field
     * named items with two rows posts {"fieldName":"items","fieldValue":[{…},{…}]}.
     */
    fun updateDetailList(details: List<JSONObject>)
    {
        this.detailList = details
        if (this.fieldModel?.localSortSet != null) {
            this.detailList = FieldHelper.sortDetailsData(this.detailList.toMutableList(), this.fieldModel!!.localSortSet!!)
        }
        this.refreshList()

        val fieldName = fieldModel?.name ?: ""
        val fieldValue = detailList.toJSONArray()
        // fieldValue is the JSONArray's own text, so it is embedded as an array rather than a
        // quoted string.
        val json = """{"fieldName":"$fieldName","fieldValue":$fieldValue}"""

        val eventBusMessage = EventBusMessage(EventBusMessageType.UPDATE_FIELD_VALUE, json.toJSONObject())
        EventBusService.post(eventBusMessage)
    }

    /**
     * Opening hides the add row and makes refreshList draw every row with a check mark.
     */
    fun openEditMode(isOpen: Boolean) {
        if (isOpen) {
            this.addLayout?.visibility = View.GONE
            this.isEditMode = true
        }else{
            if (readOnly == false && addEnable == true) {
                this.addLayout?.visibility = View.VISIBLE
            }
            this.isEditMode = false
        }

        this.refreshList()
    }

    /**
     * With isDelete, this keeps only rows whose index is not selected, so four rows with {1,3}
     * selected leave rows 0 and 2 in their old order. The event is posted only when rows are
     * deleted.
     */
    fun editResultComplete(isDelete: Boolean)
    {
        if (isDelete) {
            val list = mutableListOf<JSONObject>()
            for ((i,item) in detailList.withIndex()){
                if (!selectedRowsSet.contains(i)) {
                    list.add(item)
                }
            }

            detailList = list

            val fieldName = fieldModel?.name ?: ""
            val fieldValue = detailList.toJSONArray()
            val json = """{"fieldName":"$fieldName","fieldValue":$fieldValue}"""

            val eventBusMessage = EventBusMessage(EventBusMessageType.UPDATE_FIELD_VALUE, json.toJSONObject())
            EventBusService.post(eventBusMessage)
        }

        // Must run after filtering, since the stored indices point at positions in the old list.
        selectedRowsSet.clear()

        this.openEditMode(false)

        this.refreshList()
    }

    fun bindAdd(handle: ()->Unit){
        addHandle = handle
    }

    fun bindDidSelectedItem(handle: (JSONObject)->Unit){
        didSelectedItemHandle = handle
    }

    fun bindUpdateEditTitle(handle: (String)->Unit){
        updateEditTitleHandle = handle
    }

    /**
     * Builds a new adapter on every call, so per-row states set through updateModel last only
     * until the next refresh.
     */
    private fun refreshList()
    {
        val viewStyle = this.viewModel?.viewStyle ?: ViewModel.ListViewStyle.THREE_ITEM
        val list = mutableListOf<ListListItemModel>()
        val fieldSet = this.viewModel?.fieldSet ?: listOf()

        for ((i,data) in detailList.withIndex())
        {
            // An empty module id stands in when fieldModel is null.
            val listModel = ListListItemModel(fieldModel?.moduleId ?: "", fieldSet, data)

            if (this.isEditMode) {
                listModel.isCheck = true
            }

            listModel.isLogoHidden = this.viewModel?.isLogoHidden ?: false

            // Carries the current selection over into the new adapter.
            if (selectedRowsSet.contains(i)) {
                listModel.isSelected = true
            }
            list.add(listModel)
        }

        this.listAdapter = ListListAdapter(context, viewStyle, list)
        listView?.setAdapter(listAdapter)
    }

    /**
     * Toggles one row's selection in edit mode. On selecting, it looks in btnCondition for the
     * entry with itemId "del". If FieldHelper forbids that operation for this row, the toggle is
     * undone and the selection set and title stay unchanged. Otherwise the set is updated and the
     * host receives the new count for its title.
     */
    private fun didSelectRowOfEditMode(row: Int) {
        if (detailList.size <= row) {
            return
        }

        val cell = this.listAdapter?.getItem(row)
        if (cell == null) {
            return
        }

        cell.isSelected = !cell.isSelected
        this.listAdapter?.updateModel(cell, row)

        val list = fieldModel?.btnCondition?.toJSONArray()?.toJSONList() ?: listOf()
        // Only selecting is checked; deselecting a row is always allowed.
        if (cell.isSelected && list.count() > 0) {
            var deleteItem: JSONObject? = null
            for(item in list){
                if (item.parseString("itemId") == "del") {
                    deleteItem = item
                    break
                }
            }

            if (deleteItem != null) {
                // With no parent form values, an empty object is passed so the rule is still
                // evaluated.
                val superForm = superFormValues ?: JSONObject()

                if (FieldHelper.isForbiddenOfDetailOperation(deleteItem, superForm, cell.data)) {
                    cell.isSelected = false
                    this.listAdapter?.updateModel(cell, row)
                    return
                }
            }
        }

        if (cell.isSelected) {
            selectedRowsSet.add(row)
        } else {
            selectedRowsSet.remove(row)
        }

        // Passes the count of selected rows as a string, for example "2", to build the delete
        // title.
        updateEditTitleHandle?.invoke(LanguagesHelper.uiFieldDeleteDetail(selectedRowsSet.count().toString()))
    }
}
