/*
 * Shows a lazily expanded tree of nodes in a flat ListView and reports the tapped node's JSON
 * through a callback. setFieldModel must be called before the view is created. onCreateView builds
 * a TreeTypeDataHelper from the field's module id and parsed extra conditions, fetches the root
 * nodes, and creates the TreeListAdapter only when they arrive. Expanding a node inserts its
 * fetched children directly after it in the flat list. Collapsing removes its child rows and the
 * rows of its expanded descendants. Each level of children is requested one rank deeper than its
 * parent.
 */
package com.talvidor.crmv.fragment

import android.app.Fragment
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ListView

import com.talvidor.crmv.R
import com.talvidor.crmv.dataModels.FieldModel
import com.talvidor.crmv.helper.ParametersHelper
import com.talvidor.crmv.helper.TreeTypeDataHelper
import com.talvidor.crmv.viewModels.TreeNodeModel
import com.talvidor.crmv.views.TreeNodeItemView
import com.talvidor.crmv.widget.WaitDialog

import org.json.JSONObject

class FieldEditSelectListTreeFragment : Fragment() {

    private var fieldModel: FieldModel? = null
    private var listView: ListView? = null
    private var dataHelper: TreeTypeDataHelper? = null
    private var listAdapter: TreeListAdapter? = null
    private var didSelectedItemHandle: ((JSONObject) -> Unit)? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val rootView = inflater.inflate(R.layout.fragment_field_edit_select_list_tree, container, false)

        listView = rootView.findViewById(R.id.list_view) as? ListView

        initListView()

        initDataHelper()

        return rootView
    }

    private fun initListView(){
        // Set before the adapter exists. Until the root nodes arrive, listAdapter is null and
        // clicks do nothing.
        listView?.setOnItemClickListener { adapterView, view, position, id ->
            val model = listAdapter?.getItem(position)

            if(model != null){
                didSelectedItemHandle?.invoke(model.data)
            }
        }
    }

    private fun initDataHelper(){
        // Without a field model no helper is created, the list stays empty and expand events do
        // nothing.
        val fieldModel = fieldModel ?: return

        val conditionPairList = ParametersHelper.parseSearchConditions(fieldModel.extraCondition)

        dataHelper = TreeTypeDataHelper(fieldModel.moduleId, conditionPairList)

        val progressDialog = WaitDialog.showProgressDialog(context, "")

        // Top-level nodes are requested under the parent id "root" at rank 0.
        dataHelper?.getNodeList("root", 0){
            progressDialog.dismiss()
            listAdapter = TreeListAdapter(context, it)

            listAdapter?.openNodeHandle = { model, position ->
                openNodeEvent(model, position)
            }

            listView?.adapter = listAdapter
        }
    }

    fun setFieldModel(fieldModel: FieldModel?){
        this.fieldModel = fieldModel
    }

    fun bindDidSelectedItem(handle: (JSONObject) -> Unit){
        this.didSelectedItemHandle = handle
    }

    private fun openNodeEvent(model: TreeNodeModel, position: Int){
        // isOpen is read as the node's new state: true fetches its children and false collapses
        // it.
        if(model.isOpen){
            model.isLoading = true
            // Writes the same model back at its row so the row is redrawn in its loading state.
            listAdapter?.updateModel(model, position)

            dataHelper?.getNodeList(model.id, model.rank + 1){
                model.isLoading = false
                // The row may have moved while loading, for example if a node above it was
                // expanded. The parent is therefore found again by identity. If it was collapsed
                // away in the meantime, the index is -1 and the fetched children are dropped.
                val currentPosition = (0 until (listAdapter?.count ?: 0)).indexOfFirst { index -> listAdapter?.getItem(index) === model }
                if(currentPosition >= 0) listAdapter?.addNodes(currentPosition, it)
            }
        }else{
            listAdapter?.removeNodes(model.id)
        }

    }

    private class TreeListAdapter(context: Context, objects: List<TreeNodeModel>) : ArrayAdapter<TreeNodeModel>(context, 0, objects) {

        var openNodeHandle: ((TreeNodeModel, Int) -> Unit)? = null

        /**
         * Mutable copy, so rows can be inserted and replaced in place. getCount and getItem read
         * this list instead of the superclass storage.
         */
        private var modelList = objects.toMutableList()

        override fun getCount(): Int {
            return modelList.size
        }

        override fun getItem(position: Int): TreeNodeModel {
            return modelList[position]
        }

        override fun getView(position: Int, p1: View?, parent: ViewGroup): View {
            var convertView = p1 as? TreeNodeItemView

            val model = getItem(position)

            if(convertView == null){
                convertView = TreeNodeItemView(context)
            }

            convertView.setModel(model)

            // Rebound on every getView, so the position passed on matches the row's index at its
            // last redraw.
            convertView.bindOpen {
                openNodeHandle?.invoke(it, position)
            }

            return convertView
        }

        fun updateModelList(modelList: List<TreeNodeModel>){
            this.modelList = modelList.toMutableList()

            notifyDataSetChanged()
        }

        fun updateModel(model: TreeNodeModel, position: Int){
            modelList[position] = model

            notifyDataSetChanged()
        }

        fun addNodes(position: Int, nodes: List<TreeNodeModel>){
            // Children go directly under their parent: with the parent at index 2, the first child
            // lands at index 3.
            modelList.addAll(position + 1, nodes)

            notifyDataSetChanged()
        }

        /**
         * Drops every row whose nodeId is in the collected set and marks each dropped row closed.
         * Example: A (id a) is expanded with children B and C (nodeId a). B is expanded, has
         * children and holds child D (nodeId b). The set is {a, b}, so B, C and D go while A
         * stays.
         */
        fun removeNodes(nodeId: String){
            val nodeList = mutableListOf<TreeNodeModel>()

            val childNodeIds = getChildNodeIds(nodeId, modelList)

            modelList.forEach {
                if(childNodeIds.contains(it.nodeId)){
                    it.isOpen = false
                }else{
                    nodeList.add(it)
                }
            }

            modelList = nodeList

            notifyDataSetChanged()
        }

        // The given id plus the ids of all expanded descendants that have children
        private fun getChildNodeIds(nodeId: String, nodes: List<TreeNodeModel>): Set<String>{
            val result = mutableSetOf<String>()

            result.add(nodeId)

            for(i in nodes){
                // A node matches when its nodeId equals the searched id, and the recursion then
                // follows that node's own id, so nodeId serves as the link to the parent.
                if(nodeId == i.nodeId && i.isOpen && i.haveChildren){
                    result.addAll(getChildNodeIds(i.id, nodes))
                }
            }

            return result
        }
    }
}
