/*
 * Wraps one tree node JSON with a caller-given nodeId and rank. It reads id and name and sets
 * haveChildren to the inverse of "leaf". isLoading and isOpen are mutable view state that start as
 * false.
 */
package com.talvidor.crmv.viewModels

import com.talvidor.crmv.extents.parseBoolean
import com.talvidor.crmv.extents.parseString
import org.json.JSONObject

class TreeNodeModel(val data: JSONObject, val nodeId: String, val rank: Int) {
    val id = data.parseString("id")                //说明：节点id
    val title = data.parseString("name")      //说明：名称
    val haveChildren = !data.parseBoolean("leaf") //说明：有儿子
    var isLoading = false   //加载中
    var isOpen = false      //展开
}
