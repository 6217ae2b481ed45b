/*
 * Wraps one EditText for text entry. setContentText stores text that onCreateView puts into the
 * field. getContentText reads the field itself and returns an empty string before the view exists.
 */
package com.talvidor.crmv.fragment

import android.app.Fragment
import android.os.Bundle
import android.text.InputType
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText

import com.talvidor.crmv.R

//文本编辑detailViewView
class FieldEditInputTextFragment : Fragment() {

    private var contentText: String = ""

    private var contentEditText: EditText? = null

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_field_edit_input_text, container, false)
        contentEditText = view.findViewById<View>(R.id.content_edit_text) as? EditText
        contentEditText?.setText(contentText)
        return view
    }

    fun setContentText(text: String) {
        contentText = text
    }

    fun setNumberType() {
        // Has an effect only after onCreateView has found the field. Called earlier it does
        // nothing, and the setting is not stored for later.
        contentEditText?.inputType = InputType.TYPE_CLASS_NUMBER
    }

    fun getContentText(): String {
        if (contentEditText == null) {
            return ""
        }
        return contentEditText?.text.toString()
    }
}
