/*
 * Shows an audit panel for a task, with an opinion box and pass, not-pass and roll-back actions.
 * setAuditConditions fills in each action's result value and button label from JSON, and loads the
 * roll-back nodes. The roll-back row is shown only when at least one valid node exists. Each
 * action hides the soft keyboard and builds an ordered map with the comment and the chosen result.
 * It then passes that map and the pressed button's label to the handler given to bindSubmitAudit.
 * Roll back also needs a node to be picked first from an action sheet.
 */
package com.talvidor.crmv.views

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView

import com.talvidor.crmv.Global
import com.talvidor.crmv.R
import com.talvidor.crmv.dialogs.ActionSheetDialog
import com.talvidor.crmv.extents.parseJSONArray
import com.talvidor.crmv.extents.toJSONArrayList
import com.talvidor.crmv.extents.toStringList
import com.talvidor.crmv.helper.LanguagesHelper

import org.json.JSONObject

class AuditTaskAuditView : LinearLayout {

    constructor(context: Context):super(context){
        initLayout(context)
    }
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        initLayout(context)
    }

    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle) {
        initLayout(context)
    }
    /**
     * Every constructor calls this. Child views are looked up with safe casts, so a missing or
     * differently typed view leaves its field null and its click handler unattached.
     */
    private fun initLayout(context:Context){
        val inflater = LayoutInflater.from(context)
        inflater.inflate(R.layout.audit_task_audit_view, this)

        opinionEditText = findViewById(R.id.opinion_edit_text) as? EditText
        passBtn = findViewById(R.id.pass_btn) as? AuditButton
        notPassBtn = findViewById(R.id.not_pass_btn) as? Button
        rollBackLayout = findViewById(R.id.roll_back_layout) as? LinearLayout
        rollBackNodeBtn = findViewById(R.id.roll_back_node_btn) as? Button
        rollBackBtn = findViewById(R.id.roll_back_btn) as? Button

        (findViewById(R.id.opinion_text_view) as? TextView)?.text = LanguagesHelper.uiFormAuditingOpinion
        rollBackNodeBtn?.text = LanguagesHelper.uiMyTaskWFSelectRollBackNode

        // Tapping the panel outside its controls dismisses the keyboard.
        setOnClickListener {
            (context.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager)?.hideSoftInputFromWindow(this@AuditTaskAuditView.windowToken, 0)

        }

        passBtn?.setOnClickListener {
            (context.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager)?.hideSoftInputFromWindow(this@AuditTaskAuditView.windowToken, 0)

            val map = linkedMapOf<String, Any>()
            // When the edit text exists, the value stored is its Editable text object, not a
            // String.
            map["comment"] = opinionEditText?.text ?: ""
            map["audit_result_"] = passValue

            // The label passed along is the button's current text, which setAuditConditions may
            // have replaced.
            submitAuditHandler?.invoke(map, passBtn?.text?.toString() ?: "")


        }

        notPassBtn?.setOnClickListener {
            (context.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager)?.hideSoftInputFromWindow(this@AuditTaskAuditView.windowToken, 0)

            val map = linkedMapOf<String, Any>()
            map["comment"] = opinionEditText?.text ?: ""
            map["audit_result_"] = notPassValue

            submitAuditHandler?.invoke(map, notPassBtn?.text?.toString() ?: "")


        }

        rollBackNodeBtn?.setOnClickListener {
            (context.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager)?.hideSoftInputFromWindow(this@AuditTaskAuditView.windowToken, 0)

            showRollBackNodes()
        }

        rollBackBtn?.setOnClickListener {
            (context.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager)?.hideSoftInputFromWindow(this@AuditTaskAuditView.windowToken, 0)

            // Without a chosen node, a required-field message is shown and nothing is submitted.
            if (curBackNodeValue.isEmpty()){
                Global.showMessage(LanguagesHelper.hintFieldIsRequired(LanguagesHelper.uiFormRollBackNode))
                return@setOnClickListener
            }

            val map = linkedMapOf<String, Any>()
            map["comment"] = opinionEditText?.text ?: ""
            map["audit_result_"] = rollBackValue
            // Only roll back adds this key, holding the value half of the chosen node pair.
            map["rollBackActivityId"] = curBackNodeValue

            submitAuditHandler?.invoke(map, rollBackBtn?.text?.toString() ?: "")
        }

    }


    private var opinionEditText:EditText? = null
    private var passBtn:AuditButton? = null
    private var notPassBtn:Button? = null
    private var rollBackLayout:LinearLayout? = null
    private var rollBackNodeBtn:Button? = null
    private var rollBackBtn:Button? = null

    /**
     * These stay empty strings until setAuditConditions finds a matching condition entry.
     */
    private var passValue = ""
    private var notPassValue = ""
    private var rollBackValue = ""

    /**
     * Pairs of value and display label, built from rollBackUserTasks.
     */
    private var rollBackNodeList = listOf<Pair<String, String>>()
    /**
     * This is set only by picking a node in the action sheet, and setAuditConditions does not
     * reset it.
     */
    private var curBackNodeValue = ""


    /**
     * This takes the result map and the button label. While it is null, any submission is dropped
     * after the keyboard is hidden.
     */
    private var submitAuditHandler : ((Map<String, Any?>, String)->Unit)? = null


    /**
     * Conditions are matched by position: index 0 sets pass, 1 not-pass and 2 roll back. Entries
     * without exactly two strings, and positions past 2, are ignored, leaving that value and label
     * unchanged. For example, [["1","Agree"],["0","Reject"]] sets passValue to "1" labelled Agree
     * and notPassValue to "0" labelled Reject, while rollBackValue stays empty.
     */
    fun setAuditConditions(data:JSONObject){
        val condition = data.parseJSONArray("condition")
        val list = condition.toJSONArrayList()
        // Each condition is a [value, label] pair: pass, not pass, roll back
        for ((index, array) in list.withIndex()){
            val c = array.toStringList()
            if (c.size == 2){
                if (index == 0){
                    passValue = c[0]
                    passBtn?.text = c[1]
                }else if (index == 1){
                    notPassValue = c[0]
                    notPassBtn?.text = c[1]
                }else if (index == 2){
                    rollBackValue = c[0]
                    rollBackBtn?.text = c[1]
                }
            }
        }
        val rollBackUserTasks = data.parseJSONArray("rollBackUserTasks")
        // Node entries without exactly two elements are dropped instead of failing the whole list.
        rollBackNodeList = rollBackUserTasks.toJSONArrayList().mapNotNull { array ->
            val tt = array.toStringList()
            if (tt.size != 2){
                null
            }else{
                Pair(tt[0], tt[1])
            }
        }

        // The whole roll-back row disappears when no valid nodes remain.
        rollBackLayout?.visibility = if (rollBackNodeList.isEmpty()){ View.GONE }else{ View.VISIBLE }
    }

    fun bindSubmitAudit(handler:((Map<String, Any?>, String)->Unit)){
        submitAuditHandler = handler
    }

    /**
     * Adds one action per node, using its label. Picking one stores the node's value, shows its
     * label on the picker button and sets that text to black.
     */
    private fun showRollBackNodes(){

        val dialog = ActionSheetDialog(context)
        rollBackNodeList.forEach {
            dialog.addAction(it.second){
                curBackNodeValue = it.first
                rollBackNodeBtn?.text = it.second
                rollBackNodeBtn?.setTextColor(Color.BLACK)
            }
        }
        dialog.show()
    }


}
