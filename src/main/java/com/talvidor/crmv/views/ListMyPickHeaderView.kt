/*
 * Header with two tabs, install and repair, that keeps the current one in curModuleId and reports
 * switches to a single bound callback. A tap on the other tab recolors both labels and invokes the
 * callback with "install_task" or "repair_task", and a tap on the current tab does nothing.
 * setTaskTitle writes counts into the labels, and switchToRepairTask runs the same click path.
 */
package com.talvidor.crmv.views

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.RelativeLayout
import android.widget.TextView
import com.talvidor.crmv.R
import com.talvidor.crmv.helper.LanguagesHelper

public class ListMyPickHeaderView : RelativeLayout {
  private var repairTextView :TextView? = null
  private var installTextView :TextView? = null
  /**
   * Starts on the install tab, and only the two click listeners change it.
   */
  private var curModuleId = "install_task"
  private var changeTaskHandle : ((String) -> Unit)? = null

  constructor(context : Context) : super(context) {
    initLayout(context)
  }

  constructor(context : Context, attrs : AttributeSet) : super(context, attrs) {
    initLayout(context)
  }

  private fun initLayout(context : Context) {
    LayoutInflater.from(context).inflate(R.layout.list_my_pick_header_view, this)
    installTextView = findViewById(R.id.install_text_view) as? TextView
    repairTextView = findViewById(R.id.repair_text_view) as? TextView
    installTextView?.setOnClickListener({
      if (curModuleId != "install_task") {
        curModuleId = "install_task"
        installTextView?.setTextColor(getResources().getColor(R.color.operation_title_color))
        repairTextView?.setTextColor(Color.GRAY)
        changeTaskHandle?.invoke(curModuleId)
      }
    })
    repairTextView?.setOnClickListener({
      if (curModuleId != "repair_task") {
        curModuleId = "repair_task"
        installTextView?.setTextColor(Color.GRAY)
        repairTextView?.setTextColor(getResources().getColor(R.color.operation_title_color))
        changeTaskHandle?.invoke(curModuleId)
      }
    })
  }

  /**
   * Only the label that matches moduleId changes. For example, "repair_task" with 3 gives
   * uiListRepairTask + " (3)", and other ids are ignored.
   */
  public fun setTaskTitle(moduleId :String, total : Int) {
    if (moduleId == "install_task") {
      installTextView?.text = LanguagesHelper.uiListInstallTask + " (" + total + ")"
    }
    else if (moduleId == "repair_task") {
      repairTextView?.text = LanguagesHelper.uiListRepairTask + " (" + total + ")"
    }
  }

  public fun switchToRepairTask() {
    repairTextView?.callOnClick()
  }

  /**
   * Keeps one handler, which each call replaces. Switches made before binding update the colors
   * without notifying anyone.
   */
  public fun bindChangeTask(handle: (String) -> Unit) {
    this.changeTaskHandle = handle
  }

}
