/*
 * Base type giving each workbench card a style and index.
 */
package com.talvidor.crmv.viewModels

abstract class WorkbenchItemBaseModel {
	abstract val style: WorkbenchItemStyle
	abstract val index: Int
}
