/*
 * Builds an audit panel whose decision buttons come from a JSON "condition" array and are placed
 * two per row inside itemFarterView. Tapping a decision button runs setBtnBg, which stores it in
 * oldBtn and restyles it. It then either shows the node picker and confirm area, or, for
 * "通过"/"不通过", submits at once through sureEvent. sureEvent picks a validator by the selected
 * button's text; the validator builds a result map and passes it, with that text, to the handler
 * from bindSubmitAudit. curBackNodeValue holds both the chosen roll-back node and the employee set
 * through setNodeEmployee.
 */
package com.talvidor.crmv.views

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.util.AttributeSet
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import com.talvidor.crmv.Global
import com.talvidor.crmv.R
import com.talvidor.crmv.dialogs.ActionSheetDialog
import com.talvidor.crmv.extents.parseJSONArray
import com.talvidor.crmv.extents.toJSONArrayList
import com.talvidor.crmv.extents.toStringList
import com.talvidor.crmv.helper.DeviceHelper
import com.talvidor.crmv.helper.LanguagesHelper

import org.json.JSONArray
import org.json.JSONObject

class GGAuditTaskAuditView : LinearLayout {

    constructor(context: Context) : super(context) {
        initLayout(context)
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        initLayout(context)
    }

    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle) {
        initLayout(context)
    }

    /**
     * Kotlin runs the null property initializers below before the bodies of the secondary
     * constructors, so the views assigned here are not overwritten.
     */
    fun initLayout(context: Context) {
        LayoutInflater.from(context).inflate(R.layout.gg_audit_task_audit_view, this)
        titleView = findViewById(R.id.opinion_text_view)
        opinionEditText = findViewById(R.id.opinion_edit_text)

        itemFarterView = findViewById(R.id.operation_layout_9)
        this.nodeLayout = findViewById(R.id.node_layout)
        this.sureBtnFatherView = findViewById(R.id.sure_btn_view)
        this.nodBtn = findViewById(R.id.node_btn)
        // The node button either hands off to the bound employee-selection handler or opens the
        // roll-back node sheet, depending on the selected decision.
        this.nodBtn?.setOnClickListener {
            this@GGAuditTaskAuditView.showRollBackNodes()
        }
        this.sureBtn = findViewById(R.id.sure_btn)
        this.sureBtn?.setOnClickListener {
//            开始生成对象
            this@GGAuditTaskAuditView.sureEvent()
        }
    }

    var titleView: TextView? = null
    var itemFarterView: RelativeLayout? = null
    /**
     * Holds the currently selected decision button; it stays null until one is tapped, and
     * sureEvent does nothing while it is null.
     */
    var oldBtn: AuditButton? = null
    var nodeLayout: LinearLayout? = null// 选择节点容器
    var sureBtnFatherView: LinearLayout? = null//确认按钮的容器
    var nodBtn: AuditButton? = null// 显示节点
    var sureBtn: AuditButton? = null

    private var opinionEditText: EditText? = null
    /**
     * Each pair is (value, label): the first goes into curBackNodeValue and the second is shown on
     * nodBtn.
     */
    private var rollBackNodeList: List<Pair<String, String>> = listOf()
    /**
     * An empty string means nothing has been chosen; setBtnBg resets it whenever "回退" or "询问" is
     * selected, so a choice never carries over between them.
     */
    private var curBackNodeValue = ""

    private var selectEmployeeHandler: (() -> Unit)? = null
    /**
     * Receives the result map and the selected button's text.
     */
    private var submitAuditHandler: (((Map<String, Any>, String) -> Unit))? = null

// ======================= 确认按钮实现  ----start

    @SuppressLint("WrongConstant")
    private fun sureEvent() {
        (context.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager)?.hideSoftInputFromWindow(windowToken, 0)
        // Hiding the keyboard happens first, even when no decision is selected and nothing is
        // submitted.
        if (this.oldBtn == null) {
            return
        }
        // Any text other than the three listed, including "不通过", goes to notPassEvent, which
        // requires a comment.
        when (this.oldBtn?.text) {
            "通过" -> {
                this.passClickEvent()
            }
            "回退" -> {
                this.backClickEvent()
            }
            "询问" -> {
                this.questionBtnClickEvent()
            }
            else -> {
                this.notPassEvent()
            }

        }
    }

    /**
     * Only this path submits without any checks, so an empty comment is allowed.
     */
    private fun passClickEvent() {
        val dic: MutableMap<String, Any> = mutableMapOf()
        dic["comment"] = this.opinionEditText?.text ?: ""
        dic["audit_result_"] = this.oldBtn?.value ?: ""
        this.submitAuditHandler?.invoke(dic, this.oldBtn?.text?.toString() ?: "")
    }

    /**
     * Checks run in order (nodes exist, comment filled, node chosen), and the first failure shows
     * a message and stops the submit.
     */
    private fun backClickEvent() {
        if (this.rollBackNodeList.isEmpty()) {
            Global.showMessage("没有回退节点")
            return
        }
        if (this.opinionEditText?.text.isNullOrEmpty()) {
            Global.showMessage("请填写审批意见")
            return
        }
        if (this.curBackNodeValue.isEmpty()) {
            Global.showMessage(LanguagesHelper.hintFieldIsRequired(LanguagesHelper.uiFormRollBackNode))
            return
        }
        val dic: MutableMap<String, Any> = mutableMapOf()
        dic["comment"] = this.opinionEditText?.text ?: ""
        dic["audit_result_"] = this.oldBtn?.value ?: ""
        // Sends the first element of the chosen roll-back pair, not its label.
        dic["rollBackActivityId"] = this.curBackNodeValue
        this.submitAuditHandler?.invoke(dic, this.oldBtn?.text?.toString() ?: "")

    }

    /**
     * Reuses curBackNodeValue as the employee to ask and sends the text under "inquiryComment"
     * instead of "comment".
     */
    private fun questionBtnClickEvent() {
        if (this.opinionEditText?.text.isNullOrEmpty()) {
            Global.showMessage("请填写问题描述")
            return
        }
        if (this.curBackNodeValue.isEmpty()) {
            Global.showMessage("询问对象是必填项")
            return
        }
        val dic: MutableMap<String, Any> = mutableMapOf()
        dic["inquiryComment"] = this.opinionEditText?.text ?: ""
        dic["audit_result_"] = this.oldBtn?.value ?: ""
        dic["delegateEmployee"] = this.curBackNodeValue
        this.submitAuditHandler?.invoke(dic, this.oldBtn?.text?.toString() ?: "")
    }

    private fun notPassEvent() {
        if (this.opinionEditText?.text.isNullOrEmpty()) {
            Global.showMessage("请填写审批意见")
            return
        }
        val dic: MutableMap<String, Any> = mutableMapOf()
        dic["comment"] = this.opinionEditText?.text ?: ""
        dic["audit_result_"] = this.oldBtn?.value ?: ""
        this.submitAuditHandler?.invoke(dic, this.oldBtn?.text?.toString() ?: "")
    }

// ======================= 确认按钮实现  ----end

    // 实现item 的点击事件
    private fun setBtnBg(currentBtn: AuditButton) {
        // Repaints the previous selection in the unselected style before highlighting the new one;
        // on the first tap oldBtn is null and only the new button changes.
        var colorString = "#A8A8A8"
        var bgColor = Color.parseColor(colorString)
        var radius = 10.0f
        var drawable = GradientDrawable().apply {
            setColor(bgColor)
            cornerRadius = radius
        }
        this.oldBtn?.background = drawable
        colorString = "#3EA0D4"
        bgColor = Color.parseColor(colorString)
        radius = 10.0f
        drawable = GradientDrawable().apply {
            setColor(bgColor)
            cornerRadius = radius
        }
        currentBtn.background = drawable

        this.oldBtn = currentBtn
        // The title is reset first, so only the "询问" branch changes it.
        this.titleView?.text = "审批意见"
        if (currentBtn.text == "回退") {
            this.curBackNodeValue = ""
            this.nodeLayout?.visibility = View.VISIBLE//显示选择节点的容器
            this.nodBtn?.text = "请选择回退节点"
            this.nodBtn?.setTextColor(Color.GRAY)
            this.sureBtnFatherView?.visibility = View.VISIBLE
        } else if (currentBtn.text == "询问") {
            this.curBackNodeValue = ""
            this.titleView?.text = "问题描述"
            this.nodBtn?.text = "请选择询问对象"
            this.nodeLayout?.visibility = View.VISIBLE//显示选择节点的容器
            this.nodBtn?.setTextColor(Color.GRAY)
            this.sureBtnFatherView?.visibility = View.VISIBLE
        } else {
            this.nodeLayout?.visibility = View.GONE
            // Any other text only hides the node picker and leaves the confirm area unchanged, so
            // submitting waits for sureBtn.
            if (currentBtn.text == "通过" || currentBtn.text == "不通过") {
                this.sureBtnFatherView?.visibility = View.GONE
                // 执行确认按钮的功能
                this.sureEvent()
            }
        }
    }

    fun setAuditConditions(data: JSONObject) {
        this.titleView?.text = "审批意见"
        // Entries that are not exactly two strings are dropped; for example, ["a","b"] becomes
        // Pair("a","b") and ["a"] is skipped.
        this.rollBackNodeList = data.parseJSONArray("rollBackUserTasks").toJSONArrayList().mapNotNull { item ->
            val list = item.toStringList()
            when (list.size) {
                2 -> {
                    Pair(list[0], list[1])
                }
                else -> {
                    null
                }
            }
        }

        val auditStrList = arrayListOf<List<String>>()

        // Keeps only [value, label] entries; the value is sent as "audit_result_" and the label
        // drives the branching on text.
        data.parseJSONArray("condition").toJSONArrayList().let {
            it -> for (i in 0 until it.size) {
                val list = it.get(i).toStringList()
                if (list.size == 2) {
                    auditStrList.add(list)
                }
            }
        }

        for (i in 0 until auditStrList.count()) {
            val auditBtn = AuditButton(context)
            auditBtn.value = auditStrList[i][0]
            auditBtn.text = auditStrList[i][1]
            // Tag holds the button's index among the valid conditions.
            auditBtn.tag = i
            auditBtn.textSize = 15.0f
            auditBtn.setTextColor(Color.WHITE)
            auditBtn.gravity = Gravity.CENTER
            auditBtn.setOnClickListener {
                this@GGAuditTaskAuditView.setBtnBg(it as AuditButton)
            }
            val colorString = "#A8A8A8"
            val bgColor = Color.parseColor(colorString)
            val radius = 10.0f
            val drawable = GradientDrawable().apply {
                setColor(bgColor)
                cornerRadius = radius
            }
            auditBtn.background = drawable
            val fileWidth = this.getFileWidth()

            val layout_width = fileWidth
            val layout_height = 40.0f
            val layout_spaceW = 10.0f

            // Even indexes go in the left column and odd ones in the right, one row per two
            // buttons; for example, i = 3 gives left = width + 10 and top = 50 × 1, that is column
            // 1, row 1.
            val layoutLeft = (layout_width + layout_spaceW) * (i % 2).toFloat()
            val layoutTop = (layout_height + 10) * (i / 2).toFloat()
            // Positions and sizes are computed in the units DeviceHelper.getWidth returns and
            // converted to pixels only here.
            var width = this.getPxi(layout_width)
            var height = this.getPxi(layout_height)
            val param = RelativeLayout.LayoutParams(width, height)

            param.leftMargin = this.getPxi(layoutLeft)
            param.topMargin = this.getPxi(layoutTop)
            // Buttons are added to whatever itemFarterView already holds, each positioned by its
            // margins.
            this.itemFarterView?.addView(auditBtn, param)
        }
    }

    /**
     * For "询问" the view only calls the bound handler; the choice arrives later through
     * setNodeEmployee.
     */
    private fun showRollBackNodes() {
        if (this.oldBtn?.text == "询问") {
            this.selectEmployeeHandler?.invoke()
        } else {
            // Each action stores its pair's value and shows its label; with an empty list the
            // sheet has no actions.
            ActionSheetDialog(context)
                    .apply {
                        rollBackNodeList.forEach { pair ->
                            this.addAction(pair.second) {
                                this@GGAuditTaskAuditView.curBackNodeValue = pair.first
                                this@GGAuditTaskAuditView.nodBtn?.text = pair.second
                                this@GGAuditTaskAuditView.nodBtn?.setTextColor(Color.BLACK)
                            }
                        }
                    }.show()
        }

    }

    /**
     * 设置 回退 和 询问 的节点
     */
    fun setNodeEmployee(value: String, title: String) {
        // Overwrites curBackNodeValue directly, so it also replaces a roll-back node chosen
        // earlier.
        this.curBackNodeValue = value
        this.nodBtn?.text = title
        this.nodBtn?.setTextColor(Color.BLACK)
    }

    // 设置服务器回调的点击事件
    fun bindSubmitAudit(handler: ((Map<String, Any>, String) -> Unit)) {
        this.submitAuditHandler = handler
    }

    fun bindSelectEmployee(handler: ((() -> Unit))) {
        this.selectEmployeeHandler = handler
    }

    private fun getFileWidth(): Float {
        // Half of the screen width after subtracting 30 from each side, so two columns fit with
        // the 10 gap added in setAuditConditions.
        return (DeviceHelper.getWidth(context) - 30f - 30f) / 2
    }

    private fun getFileWidthFile(): Float {
        return DeviceHelper.getWidth(context) - 40
    }

    /**
     * Converts a layout size through DeviceHelper.getPixel into the integer pixels that
     * LayoutParams need.
     */
    private fun getPxi(d: Float): Int {
        return DeviceHelper.getPixel(context, d)
    }

}
