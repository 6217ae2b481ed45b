/*
 * Pairs a department name with its id; data class equality compares both.
 */
package com.talvidor.crmv.viewModels

data class WorkbenchDeptModel(val name: String, val id: String)
