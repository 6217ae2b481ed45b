/*
 * Builds a web-chart workbench item from a JSON object, reading its title, url and height and
 * pairing the title with a fixed sales-trend icon.
 */
package com.talvidor.crmv.viewModels

import com.talvidor.crmv.R
import com.talvidor.crmv.extents.parseDouble
import com.talvidor.crmv.extents.parseString

import org.json.JSONObject

class WorkbenchItemWebChartModel(data:JSONObject, index:Int):WorkbenchItemBaseModel() {
    override val style = WorkbenchItemStyle.WEB_CHART
    override val index :Int = index
    val titleModel : WorkbenchItemTitleModel
    val url : String
    val height : Float

    init {
        val title = data.parseString("title")
        // Refresh and filter are both off, so filterTitle and isMore keep their defaults.
        titleModel = WorkbenchItemTitleModel(title, R.mipmap.workbench_saletrend_title, isRefresh = false, isFilter = false)
        url = data.parseString("url")
        // Height is parsed as a double and narrowed to Float.
        height = data.parseDouble("height").toFloat()
    }

}
