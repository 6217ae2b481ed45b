/*
 * Renders one workbench statistics card: a title bar, a filter panel the title can show or hide,
 * and one of a line chart, a bar chart or a funnel chart. A caller passes one of three model types
 * to the matching set…Model method. That method stores the model, shows only its chart, fills it
 * from the item list and loads the model's filter conditions into the panel. When the filter is
 * confirmed, the conditions become a searchParameters map on the current model, and the model goes
 * to the handler registered through the matching bind…Data method. The funnel path also starts one
 * load by itself the first time a CHANCE_MONEY_STAT model with filter conditions arrives.
 */
package com.talvidor.crmv.views

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.RelativeLayout

import com.github.mikephil.charting.charts.BarChart
import com.github.mikephil.charting.charts.LineChart
import com.github.mikephil.charting.components.XAxis
import com.github.mikephil.charting.components.AxisBase
import com.github.mikephil.charting.data.BarData
import com.github.mikephil.charting.data.BarDataSet
import com.github.mikephil.charting.data.BarEntry
import com.github.mikephil.charting.data.Entry
import com.github.mikephil.charting.data.LineData
import com.github.mikephil.charting.data.LineDataSet
import com.github.mikephil.charting.formatter.IAxisValueFormatter
import com.talvidor.crmv.R
import com.talvidor.crmv.bean.FunnelBean
import com.talvidor.crmv.extents.parseString
import com.talvidor.crmv.helper.DeviceHelper
import com.talvidor.crmv.viewModels.WorkbenchItemBarChartModel
import com.talvidor.crmv.viewModels.WorkbenchItemBaseModel
import com.talvidor.crmv.viewModels.WorkbenchItemFunnelChartModel
import com.talvidor.crmv.viewModels.WorkbenchItemLineChartModel
import com.talvidor.crmv.widget.FunnelTwoView

import org.json.JSONObject

/**
 * @Description 工作台统计图表视图
 */
class WorkbenchItemChartView : RelativeLayout {
    /**
     * Its filter toggle decides whether filterView is visible; it is reset to unselected whenever
     * the filter is confirmed.
     */
    internal var titleView: WorkbenchItemTitleView? = null
    private var lineChart: LineChart? = null
    private var barChart: BarChart? = null
    private var funnelChart: FunnelTwoView? = null
    private var filterView: ListFilterView? = null

    /**
     * Load handlers stay null until bound; a load event with no bound handler still updates the
     * model's searchParameters but requests nothing.
     */
    private var loadLineChartDataHandle: ((WorkbenchItemLineChartModel) -> Unit)? = null
    private var loadBarChartDataHandle: ((WorkbenchItemBarChartModel) -> Unit)? = null
    private var loadFunnelChartDataHandle: ((WorkbenchItemFunnelChartModel) -> Unit)? = null

    /**
     * Holds the last model passed to a set…Model method; its runtime type decides which load event
     * a filter confirmation runs.
     */
    internal var model: WorkbenchItemBaseModel? = null

    // 销售漏斗 - 初始化后将执行一次查询操作
    private var isDidInit = false

    /**
     * Both constructors inflate the same layout, so the view works from code and from XML.
     */
    constructor(context: Context) : super(context) {
        initLayout(context)
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        initLayout(context)
    }

    /**
     * Child views are looked up with as?, so a missing or mismatched view becomes null and every
     * later call on it is skipped by the safe calls.
     */
    private fun initLayout(context: Context) {
        LayoutInflater.from(context).inflate(R.layout.workbench_item_chart_view, this)
        titleView = findViewById<View>(R.id.title_view) as? WorkbenchItemTitleView
        lineChart = findViewById<View>(R.id.line_chart) as? LineChart
        barChart = findViewById<View>(R.id.bar_chart) as? BarChart

        funnelChart = findViewById<View>(R.id.funnel_chart) as? FunnelTwoView
        filterView = findViewById<View>(R.id.filter_view) as? ListFilterView

        // 顶部筛选栏
        titleView?.bindFilter {
            // Runs each time the title's filter toggle changes, showing the panel only while the
            // title reports the filter as selected.
            filterView?.visibility = if (titleView?.isSelectedFilter() == true) View.VISIBLE else View.GONE
        }
        // filterViewConfirmHandle is a property initializer, which Kotlin runs before the
        // secondary constructor body, so it is already set when initLayout passes it here.
        filterView?.bindConfirm(filterViewConfirmHandle)
        filterView?.solveScrollConflict()
    }

    /**
     * The model is stored before setLineChartContent runs, because that method reads
     * chartDescription back from this.model.
     */
    fun setLineChartModel(model: WorkbenchItemLineChartModel) {
        this.model = model

        lineChart?.visibility = View.VISIBLE
        barChart?.visibility = View.GONE
        funnelChart?.visibility = View.GONE

        titleView?.setModel(model.titleModel)
        setLineChartContent(model.itemList)

        // With a null condition list the panel is left untouched, so it keeps whatever conditions
        // an earlier model gave it.
        if (model.filterConditionList != null) {
            filterView?.contentWidth = DeviceHelper.getWidth(context) - 60
            filterView?.setModelList(model.filterConditionList)
            filterView?.clearBottomSpace()
        }
    }

    /**
     * As with the line chart, model is assigned first so setBarChartContent can read
     * chartDescription from it.
     */
    fun setBarChartModel(model: WorkbenchItemBarChartModel) {
        this.model = model

        barChart?.visibility = View.VISIBLE
        lineChart?.visibility = View.GONE
        funnelChart?.visibility = View.GONE

        titleView?.setModel(model.titleModel)
        setBarChartContent(model.itemList)

        if (model.filterConditionList != null) {
            filterView?.contentWidth = DeviceHelper.getWidth(context) - 60
            filterView?.setModelList(model.filterConditionList)
            filterView?.clearBottomSpace()
        }
    }

    /**
     * Unlike the line and bar paths, this path checks the condition list for emptiness rather than
     * null.
     */
    fun setFunnelChartModel(model: WorkbenchItemFunnelChartModel) {
        this.model = model

        funnelChart?.visibility = View.VISIBLE
        lineChart?.visibility = View.GONE
        barChart?.visibility = View.GONE

        titleView?.setModel(model.titleModel)
        setFunnelChartContent(model.itemList)

        if (!model.filterConditionList.isEmpty()) {
            filterView?.contentWidth = DeviceHelper.getWidth(context) - 60
            filterView?.setModelList(model.filterConditionList)
            filterView?.clearBottomSpace()
        }

        // 销售漏斗 - 默认执行一次搜索操作
        if (model.dataType == WorkbenchItemFunnelChartModel.DataType.CHANCE_MONEY_STAT) {
            // isDidInit belongs to this view instance, so only the first qualifying call starts a
            // load here; later calls, such as one carrying the loaded data, just redraw.
            if (!isDidInit && !model.filterConditionList.isEmpty()) {
                // Only conditions that return a non-null search condition are collected and passed
                // on as the initial query.
                val filterValueList = ArrayList<Any>()
                model.filterConditionList.forEach {
                    it.getSearchCondition()?.let { condition -> filterValueList.add(condition) }
                }
                loadFunnelChartDataEvent(filterValueList)
                isDidInit = true
            }
        }
    }

    /**
     * Adds a 10dp bottom padding when true and removes it when false, keeping the other three
     * paddings as they are.
     */
    var isLast: Boolean = false
        set(value) {
            val b = if (value) getPxi(10f) else 0
            setPadding(paddingLeft, paddingTop, paddingRight, b)
            field = value
        }

    fun bindLoadLineChartData(handle: (WorkbenchItemLineChartModel) -> Unit) {
        this.loadLineChartDataHandle = handle
    }

    fun bindLoadBarChartData(handle: (WorkbenchItemBarChartModel) -> Unit) {
        this.loadBarChartDataHandle = handle
    }

    fun bindLoadFunnelChartData(handle: (WorkbenchItemFunnelChartModel) -> Unit) {
        this.loadFunnelChartDataHandle = handle
    }

    /**
     * Each item becomes one point whose x value is its list index, and the x-axis formatter maps
     * that index back to the item title.
     */
    private fun setLineChartContent(itemList: List<WorkbenchItemLineChartModel.ItemModel>) {

        lineChart?.axisLeft?.setDrawGridLines(false)
        lineChart?.axisRight?.isEnabled = false

        lineChart?.animateXY(500, 500)
        lineChart?.extraBottomOffset = 10f
        lineChart?.extraTopOffset = 35f

        lineChart?.description?.text = (model as? WorkbenchItemLineChartModel)?.chartDescription ?: ""
        lineChart?.description?.textAlign = Paint.Align.CENTER
        lineChart?.description?.textSize = 14f

        lineChart?.legend?.isEnabled = false

        val keys = ArrayList<String>()
        val values = ArrayList<Double>()

        itemList.forEach {
            keys.add(it.title)
            values.add(it.value)
        }

        // For values [3.0, 7.5] this yields the entries (0, 3.0) and (1, 7.5).
        val entries = values.mapIndexed { index, double ->
            Entry(index.toFloat(), double.toFloat())
        }

        val dataSet = LineDataSet(entries, "")
        dataSet.mode = LineDataSet.Mode.HORIZONTAL_BEZIER

        val lineData = LineData(dataSet)

        lineChart?.data = lineData

        lineChart?.xAxis?.position = XAxis.XAxisPosition.BOTTOM
        lineChart?.xAxis?.setDrawGridLines(false)
        lineChart?.xAxis?.granularity = 1f
        // Granularity 1 keeps labels on whole indices; with keys ["A", "B"], x = 1.0 prints "B",
        // while x = 2.0 has no key and prints "2".
        lineChart?.xAxis?.valueFormatter = object : IAxisValueFormatter {
            override fun getFormattedValue(value: Float, axis: AxisBase?): String {
                val index = value.toInt()
                return if (keys.size > index) keys[index] else index.toString()
            }
        }


        // Removes any limit lines left over from earlier data, since the same chart instance is
        // reused for each model.
        lineChart?.axisLeft?.removeAllLimitLines()
        lineChart?.axisLeft?.setDrawLimitLinesBehindData(true)
    }

    /**
     * Builds a bar for each item from parallel title and value lists, using the list index as the
     * x position.
     */
    private fun setBarChartContent(itemList: List<WorkbenchItemBarChartModel.ItemModel>) {
        val xAxisValues = ArrayList<String>()
        val yAxisValues = ArrayList<Double>()
        itemList.forEach {
            xAxisValues.add(it.title)
            yAxisValues.add(it.value)
        }
        // 主体
        val yValues = yAxisValues.mapIndexed { index, double ->
            BarEntry(index.toFloat(), double.toFloat())
        }

        val dataSet = BarDataSet(yValues, "")
        dataSet.setDrawValues(true)
        dataSet.valueTextSize = 15f
        dataSet.valueTextColor = Color.RED
        // The data set cycles its color list by entry index, so bars alternate between the two
        // colors.
        dataSet.colors = listOf(Color.rgb(217, 159, 62), Color.rgb(72, 218, 240))
        val barData = BarData(dataSet)
        // Each bar takes 0.4 of the one-unit spacing between x positions.
        barData.barWidth = 0.4f

        barChart?.data = barData

        // 描述
        barChart?.description?.text = (model as? WorkbenchItemBarChartModel)?.chartDescription ?: ""
        // The description is placed at half of the device width minus 20, 10 px from the top, and
        // right-aligned, so its text ends at that point.
        barChart?.description?.setPosition(((DeviceHelper.getWidth(context) - 20) / 2).toFloat(), 10f)
        barChart?.description?.textAlign = Paint.Align.RIGHT

        // 图例
        barChart?.legend?.isEnabled = false

        // y轴
        barChart?.axisRight?.isEnabled = false
        // Pins the left axis to start at zero, then sets mAxisRange to 1.1 times the axis maximum
        // currently held.
        barChart?.axisLeft?.axisMinimum = 0.toFloat()
        barChart?.axisLeft?.mAxisRange = (barChart?.axisLeft?.axisMaximum ?: 0.toFloat()) * 1.1f
        barChart?.axisLeft?.setDrawGridLines(false)

        // x轴
        barChart?.xAxis?.position = XAxis.XAxisPosition.BOTTOM
        // x轴字体颜色
        barChart?.xAxis?.textColor = Color.rgb(136, 137, 139)
        barChart?.xAxis?.granularity = 1f
        // Uses the same index-to-title lookup as the line chart and falls back to the bare index
        // when no title exists.
        barChart?.xAxis?.valueFormatter = object : IAxisValueFormatter {
            override fun getFormattedValue(value: Float, axis: AxisBase?): String {
                val index = value.toInt()
                return if (xAxisValues.size > index) xAxisValues[index] else index.toString()
            }
        }
        barChart?.xAxis?.setDrawGridLines(false)

        barChart?.animateY(500)
    }

    /**
     * Funnel values are percentages of the first item's value; with values [200, 50] the beans get
     * 100 and 25.
     */
    private fun setFunnelChartContent(itemList: List<WorkbenchItemFunnelChartModel.ItemModel>) {
        val valueList: MutableList<Int> = mutableListOf()
        val colorList: MutableList<String> = mutableListOf()
        val beanList: MutableList<FunnelBean> = mutableListOf()
        // An empty list falls back to 1.0, but then the loop below has nothing to run over.
        val totalValue = itemList.firstOrNull()?.value ?: 1.0

        itemList.forEachIndexed { index, itemModel ->
            val value = itemModel.value / totalValue * 100
            val bean = FunnelBean().apply {
                setName(itemModel.title)
                // toInt truncates, so 33.9 percent is shown as 33; realValue is truncated the same
                // way.
                setValue(value.toInt())
                realValue = itemModel.realValue.toInt()
                itemId = itemModel.itemId
            }
            valueList.add(value.toInt())
            // Colors follow the item index and repeat every eight items.
            colorList.add(getRandColorCode(index))
            beanList.add(bean)
        }

        funnelChart?.setData(valueList, colorList as ArrayList<String>, beanList as ArrayList<FunnelBean>)
    }

    /**
     * Closes the filter toggle and sends the confirmed conditions to the load event for the
     * current model's type; a null model or another type does nothing.
     */
    private val filterViewConfirmHandle = { searchConditions: List<Any> ->
        titleView?.setIsSelectedFilter(false)
        when (model) {
            is WorkbenchItemLineChartModel -> loadLineChartDataEvent(searchConditions)
            is WorkbenchItemBarChartModel -> loadBarChartDataEvent(searchConditions)
            is WorkbenchItemFunnelChartModel -> loadFunnelChartDataEvent(searchConditions)
        }
    }

    /**
     * Every condition that is a JSONObject adds its searchFieldName/searchFieldValue pair, and
     * other condition types are skipped. With a repeated field name the later value wins while the
     * first insertion position is kept. The resulting map replaces the model's searchParameters
     * before the bound handler gets the model.
     */
    internal fun loadLineChartDataEvent(searchConditions: List<Any>) {
        (model as? WorkbenchItemLineChartModel)?.run {
            val searchParameters = LinkedHashMap<String, String>()
            searchConditions.forEach { lastValue ->
                (lastValue as? JSONObject)?.run {
                    val searchFieldName = parseString("searchFieldName")
                    val searchFieldValue = parseString("searchFieldValue")
                    searchParameters[searchFieldName] = searchFieldValue
                }
            }

            this.searchParameters = searchParameters
            model = this

            loadLineChartDataHandle?.invoke(this)
        }
    }

    /**
     * Builds searchParameters from JSONObject conditions like the line version, then adds
     * CUSTOM_RANKING's extra parameter.
     */
    internal fun loadBarChartDataEvent(searchConditions: List<Any>) {
        (model as? WorkbenchItemBarChartModel)?.run {
            val searchParameters = LinkedHashMap<String, String>()
            searchConditions.forEach {
                (it as? JSONObject)?.run {
                    val searchFieldName = parseString("searchFieldName")
                    val searchFieldValue = parseString("searchFieldValue")
                    searchParameters[searchFieldName] = searchFieldValue
                }
            }

            // userPortal is written after the conditions, so it overrides any condition that uses
            // the same field name.
            if (dataType == WorkbenchItemBarChartModel.DataType.CUSTOM_RANKING) {
                searchParameters["userPortal"] = userPortal
            }

            this.searchParameters = searchParameters
            model = this

            loadBarChartDataHandle?.invoke(this)
        }
    }

    /**
     * The fixed moduleId and groupField entries go in first, so a condition with either name
     * replaces them.
     */
    internal fun loadFunnelChartDataEvent(searchConditions: List<Any>) {
        (model as? WorkbenchItemFunnelChartModel)?.run {
            val searchParameters = LinkedHashMap<String, String>()
            searchParameters["moduleId"] = "sale_chance"
            // 销售机会阶段的分组字段（漏斗的分组字段）
            searchParameters["groupField"] = "followPhase"

            searchConditions.forEach { it ->
                (it as? JSONObject)?.run {
                    val searchFieldName = parseString("searchFieldName")
                    val searchFieldValue = parseString("searchFieldValue")
                    searchParameters[searchFieldName] = searchFieldValue
                }
            }

            // 未指定统计字段时移除该参数，否则按统计字段汇总
            if ((searchParameters["statField"] as? String ?: "") == "") {
                searchParameters.remove("statField")
            } else {
                // 统计方式为求和(sum)
                searchParameters["statType"] = "sum"
            }

            this.searchParameters = searchParameters
            model = this

            loadFunnelChartDataHandle?.invoke(this)
        }
    }

    @SuppressLint("DefaultLocale")
    fun getRandColorCode(i: Int): String {
        val z = (i % 8)
        var r: String = "00"
        var g: String = "00"
        var b: String = "00"
        when (z) {
            0 -> {
                // Every component given here is at least 16, so toHexString always yields two
                // digits, and the result is a # followed by six hex digits.
                r = Integer.toHexString(147).toUpperCase()
                g = Integer.toHexString(189).toUpperCase()
                b = Integer.toHexString(161).toUpperCase()
            }
            1 -> {
                r = Integer.toHexString(97).toUpperCase()
                g = Integer.toHexString(144).toUpperCase()
                b = Integer.toHexString(113).toUpperCase()
            }
            2 -> {
                r = Integer.toHexString(179).toUpperCase()
                g = Integer.toHexString(142).toUpperCase()
                b = Integer.toHexString(41).toUpperCase()
            }
            3 -> {
                r = Integer.toHexString(207).toUpperCase()
                g = Integer.toHexString(119).toUpperCase()
                b = Integer.toHexString(89).toUpperCase()
            }
            4 -> {
                r = Integer.toHexString(198).toUpperCase()
                g = Integer.toHexString(56).toUpperCase()
                b = Integer.toHexString(33).toUpperCase()
            }
            5 -> {
                r = Integer.toHexString(58).toUpperCase()
                g = Integer.toHexString(58).toUpperCase()
                b = Integer.toHexString(58).toUpperCase()
            }
            6 -> {
                r = "00"
                g = "00"
                b = "00"
            }
            7 -> {
                r = Integer.toHexString(250).toUpperCase()
                g = Integer.toHexString(216).toUpperCase()
                b = Integer.toHexString(96).toUpperCase()
            }
        }
        return "#$r$g$b"
    }

    /**
     * Converts a dp value to whole pixels through DeviceHelper.getPixel; isLast uses it for its
     * bottom padding.
     */
    private fun getPxi(dpValue: Float): Int {
        return DeviceHelper.getPixel(context, dpValue)
    }
}
