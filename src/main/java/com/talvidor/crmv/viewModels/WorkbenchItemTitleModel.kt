/*
 * Carries a workbench item's header: title, icon, refresh and filter flags, and filter label.
 */
package com.talvidor.crmv.viewModels

import com.talvidor.crmv.helper.LanguagesHelper

data class WorkbenchItemTitleModel(val title:String, val icon:Int, val isRefresh:Boolean, val isFilter:Boolean, var filterTitle:String = LanguagesHelper.uiWorkbenchFilter, var isMore:Boolean = false)
