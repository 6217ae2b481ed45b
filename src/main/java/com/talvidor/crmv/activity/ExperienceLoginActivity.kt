/*
 * Lets a user pick a demo edition and log in with it. loadNiceSpinner fetches the edition list
 * from the demo server and fills the spinner, keeping expEditionList in the same order so a
 * spinner position indexes it directly. selectedEdition is set by that load and by spinner
 * selections, and loginClickEvent reads it. loginClickEvent posts the edition with a fixed manager
 * role, parses the returned string into parameters, adds loginKind and client type, and hands them
 * to login, which opens MainActivity only on success.
 */
package com.talvidor.crmv.activity

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.AdapterView
import com.talvidor.crmv.Global
import com.talvidor.crmv.R
import com.talvidor.crmv.extents.parseBoolean
import com.talvidor.crmv.extents.parseString
import com.talvidor.crmv.extents.toJSONList
import com.talvidor.crmv.helper.HttpRequestHelper
import com.talvidor.crmv.helper.LanguagesHelper
import com.talvidor.crmv.helper.LoginHelper
import com.talvidor.crmv.helper.ParametersHelper
import com.talvidor.crmv.widget.WaitDialog
import com.talvidor.crmv.widget.niceSpinner.NiceSpinner

class ExperienceLoginActivity : Activity() {

    /**
     * Filled in the same loop order as the spinner labels, so spinner position i maps to entry i
     * here.
     */
    private val expEditionList = mutableListOf<ExpEdition>()
    /**
     * Empty means no edition is known yet, and loginClickEvent refuses to continue while it stays
     * empty.
     */
    private var selectedEdition = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_experience_login)

        loadNiceSpinner()
    }

    private fun loadNiceSpinner() {
        val spinner = findViewById<View>(R.id.demo_spinner) as? NiceSpinner

        val spd = WaitDialog.showProgressDialog(this, "")
        // A failed request returns early, leaving the previous list, spinner data and selection
        // untouched.
        HttpRequestHelper.requestOfBgThreadPostAndAryResponse("https://demo.vendor.example/loginMatch/phoneList", null) { success, dataAry ->
            spd.dismiss()
            if (!success) return@requestOfBgThreadPostAndAryResponse

            val da = dataAry.toJSONList()
            val dataset = mutableListOf<String>()
            // Cleared before refilling so that a repeated load replaces entries instead of
            // appending duplicates.
            expEditionList.clear()

            for (d in da) {
                val edition = d.parseString("loginEdition")
                val label = d.parseString("label")
                dataset.add(label)
                expEditionList.add(ExpEdition(edition, label))
            }
            spinner?.attachDataSource(dataset)

            // Defaults to the first edition so that login can proceed even if no selection event
            // ever arrives; with an empty list the value stays empty.
            if (expEditionList.size > 0) {
                selectedEdition = expEditionList[0].edition
            }
        }

        spinner?.setOnItemSelectedListener(object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                // The position is used directly as an index, which holds only while the spinner
                // data and expEditionList are the same length and order.
                val edition = expEditionList[position]
                selectedEdition = edition.edition
            }

            override fun onNothingSelected(parent: AdapterView<*>) {

            }
        })
    }

    private data class ExpEdition(val edition: String, val label: String)

    fun loginClickEvent(v: View) {
        /**
         * Blocks login until an edition has been loaded or chosen.
         */
        if (selectedEdition.isEmpty()) {
            Global.showMessage("请选取版本")
            return
        }

        val parameters = mutableMapOf<String, Any>()
        parameters["loginEdition"] = selectedEdition
        parameters["loginRole"] = "manager"
        val spd = WaitDialog.showProgressDialog(this, "获取版本信息")
        HttpRequestHelper.requestOfBgThreadPost("https://demo.vendor.example/user/loginTestPlatform", parameters) { success, data ->
            spd.dismiss()
            if (success && data.parseBoolean("success")) {
                val loginParam = data.parseString("data")
                // The returned "data" string is parsed as URL-style key/value pairs, and the cast
                // assumes the helper returns a mutable map.
                val params = ParametersHelper.getParamOfUrlString(loginParam) as MutableMap<String, Any>
                // These two entries are put after parsing, so they overwrite any server-supplied
                // values with the same keys.
                params.put("loginKind", 2)
                params.put("clentType", "android")
                login(params)
            } else {
                val msg = data.parseString("msg")
                Global.showMessage(if (msg.isEmpty()) LanguagesHelper.errorRequestDataFailure else msg)
            }
        }
    }

    private fun login(parameters: Map<String, Any>) {

        val mainRunnable = {
            val intent = Intent(this@ExperienceLoginActivity, MainActivity::class.java)
            startActivity(intent)
            finish()
        }

        val spd = WaitDialog.showProgressDialog(this, "登陆中")

        // MainActivity is opened only when the login succeeded
        LoginHelper.login(this, parameters) { success, msg ->
            spd.dismiss()
            if (!success) {
                Global.showMessage(msg)
            } else {
                mainRunnable.invoke()
            }
        }
    }
}
