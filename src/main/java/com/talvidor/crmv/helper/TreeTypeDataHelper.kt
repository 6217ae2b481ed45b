/*
 * Supplies a module's tree children per node id, fetching them from the server once and serving
 * repeats from a per-instance cache. On a cache miss, loadNodeData takes one of two paths. For
 * module "dept" it pulls a whole department tree and extracts the node's children. For any other
 * module it requests the children from the record endpoint. Either way each item is wrapped in a
 * TreeNodeModel with the parent id and rank.
 */
package com.talvidor.crmv.helper

import com.talvidor.crmv.extents.parseBoolean
import com.talvidor.crmv.extents.parseJSONArray
import com.talvidor.crmv.extents.parseString
import com.talvidor.crmv.extents.toJSONArray
import com.talvidor.crmv.extents.toJSONList
import com.talvidor.crmv.viewModels.TreeNodeModel
import org.json.JSONObject

class TreeTypeDataHelper(private val moduleId: String, private val extraConditions: List<Any>?) {
    /**
     * Cache of loaded children keyed by parent node id; only successful loads are stored, so a
     * failed node is requested again on the next call.
     */
    private val nodeMap = mutableMapOf<String, List<TreeNodeModel>>()

    fun getNodeList(nodeId: String, rank: Int, response: (List<TreeNodeModel>) -> Unit) {
        val nodes = nodeMap[nodeId]
        if (nodes != null) {
            // 有缓存
            response(nodes)
        } else {
            // 无缓存
            loadNodeData(nodeId, rank, response)
        }
    }

    private fun loadNodeData(nodeId: String, rank: Int, response: (List<TreeNodeModel>) -> Unit) {
        if (moduleId == "dept") {
            // Departments come as one tree (dept/getCurrAndSubDeptsTree): a node's children are read from it, "text" named.
            HttpRequestHelper.requestOfBgThreadPostAndAryResponse(UrlHelper.getWorkbenchDeptUrl(), null) { success, tree ->
                fun children(nodes: List<JSONObject>): List<JSONObject>? = if (nodeId == "root") nodes else nodes.firstNotNullOfOrNull {
                    // Depth-first: "root" gives the top level, otherwise the children of the first
                    // node whose id matches, or null if none does.
                    if (it.parseString("id") == nodeId) it.parseJSONArray("children").toJSONList() else children(it.parseJSONArray("children").toJSONList()) }
                // Each item gets a "name" copied from "text" before wrapping; an id that isn't
                // found gives an empty list, but the callback still runs.
                response((children(tree.toJSONList()) ?: listOf()).map { TreeNodeModel(it.put("name", it.parseString("text")), nodeId, rank) }.also { if (success) nodeMap[nodeId] = it })
            }
            return
        }
        val url = UrlHelper.getRecordUrl(moduleId)
        val map = mutableMapOf<String, Any>()
        with(map) {
            put("sort", "leaf")
            put("dir", "ASC")
            put("node", nodeId)
            put("module_id", ModuleHelper.getUnderLineModuleId(moduleId))
            put("moduleId", ModuleHelper.getUnderLineModuleId(moduleId))
            extraConditions?.let {
                put("extraSearchCondition", it.toJSONArray().toString())
            }
        }

        HttpRequestHelper.requestOfBgThreadPost(url, map) { success, obj ->
            val result = mutableListOf<TreeNodeModel>()

            // A failed request or a false "success" flag still calls back, with an empty list that
            // is not cached.
            if (success && obj.parseBoolean("success")) {
                val data = obj.parseJSONArray("data").toJSONList()
                data.forEach { result.add(TreeNodeModel(it, nodeId, rank)) }
                nodeMap[nodeId] = result
            }

            response(result)
        }
    }
}
