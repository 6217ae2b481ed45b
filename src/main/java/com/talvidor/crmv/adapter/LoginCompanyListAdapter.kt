/*
 * Shows one TextView row per LoginCompanyListItemModel, set to the item's name. The count and
 * items come from ArrayAdapter's own list.
 */
package com.talvidor.crmv.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView

import com.talvidor.crmv.R
import com.talvidor.crmv.viewModels.LoginCompanyListItemModel

class LoginCompanyListAdapter(context: Context, objects: List<LoginCompanyListItemModel>) : ArrayAdapter<LoginCompanyListItemModel>(context, 0, objects) {

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View? {
        var convertView = convertView

        // The row's TextView is cached in the view's tag. A recycled view whose tag is not a
        // TextView is replaced by a freshly inflated row, so findViewById runs only when a row is
        // inflated.
        var textView: TextView? = convertView?.tag as? TextView

        if (convertView == null || textView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.login_company_list_item_view, parent, false)
            textView = convertView.findViewById(R.id.title_text_view) as? TextView
            convertView.tag = textView
        }

        val item = getItem(position)
        // A null item or a null name sets the text to null, which clears it.
        textView?.text = item?.name ?: null

        return convertView
    }
}
