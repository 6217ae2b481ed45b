/*
 * Groups a popup's title with the ordered input items it shows.
 */
package com.talvidor.crmv.viewModels

class PopupInputInfoModel(val title:String, val itemArray:List<PopupInputInfoItemModel>) {
}
