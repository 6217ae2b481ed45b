/*
 * Builds a search bar from an inflated layout with an edit text, a clear icon, a back icon and a
 * search label. The edit text starts filled with a gray prompt, which is wiped the first time the
 * field gains focus. Both the search label and the keyboard's editor action pass the typed text to
 * the handler from bindSearch, and both skip it while the text still equals the prompt. The back
 * icon calls the handler from bindBack, and taps do nothing until the matching bind call has run.
 */
package com.talvidor.crmv.views

import android.content.Context
import android.graphics.Color
import android.text.Editable
import android.text.TextWatcher
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import com.talvidor.crmv.R
import com.talvidor.crmv.helper.LanguagesHelper

class SearchTitleView :RelativeLayout{
    constructor(context: Context):super(context) {
        initLayout(context)
    }
    constructor(context: Context, attrs:AttributeSet):super(context,attrs){
        initLayout(context)
    }
    constructor(context: Context, attrs:AttributeSet, defStyle:Int):super(context,attrs,defStyle){
        initLayout(context)
    }

    private var searchEditText:EditText? = null
    private var clearImageView:ImageView? = null
    /**
     * Doubles as the field's initial text, and every search path compares against it, so a user
     * who types exactly this text cannot search with it.
     */
    private var hintText = LanguagesHelper.uiFieldPleaseInputKeyword

    private fun initLayout(context: Context) {
        LayoutInflater.from(context).inflate(R.layout.search_title_view,this)
        searchEditText = findViewById(R.id.search_edit_text) as EditText?
        clearImageView = findViewById(R.id.clear_image_view) as ImageView?
        (findViewById(R.id.back_image_view) as ImageView?)?.setOnClickListener {
            backHandler?.invoke()
        }
        (findViewById(R.id.search_text_view) as TextView?)?.apply {
            text = LanguagesHelper.operationSearch
            setOnClickListener {
                (context.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager)?.hideSoftInputFromWindow(this@SearchTitleView.windowToken, 0);
                val keyword = searchEditText?.text.toString();
                if (keyword != hintText) searchHandle?.invoke(keyword)
            }
        }



        // The prompt is real text, not an Android hint, which is why each search path must filter
        // it out.
        searchEditText?.setText(hintText)
        searchEditText?.setTextColor(Color.GRAY)
        searchEditText?.setOnFocusChangeListener(object : View.OnFocusChangeListener {
            override fun onFocusChange(v: View, hasFocus: Boolean) {
                if (hasFocus) {    // 此处为得到焦点时的处理内容
                    // Clears only while the field still holds the prompt, so typed text or text
                    // from setKeyword survives refocusing, and losing focus never puts the prompt
                    // back.
                    if (searchEditText?.text?.toString() == hintText) {
                        searchEditText?.setText("")
                        searchEditText?.setTextColor(Color.BLACK)
                    }
                }
            }
        })
        searchEditText?.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable) {

            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int,
                                           after: Int) {

            }

            // Runs for every change, including setText calls, so the prefill, setKeyword and the
            // clear icon all update visibility here; for example, the initial prompt leaves the
            // icon GONE.
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int,
                                       count: Int) {
                // 不为空则显示显示清空按钮
                clearImageView?.visibility = if (s != null && s.isNotEmpty() && s.toString() != hintText) View.VISIBLE else View.GONE
            }
        })

        // Reacts to any editor action id and returns true to consume it, so the keyboard's default
        // action does not run.
        searchEditText?.setOnEditorActionListener { v, actionId, event ->

            (context.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager)?.hideSoftInputFromWindow(windowToken, 0);
            if (searchEditText?.text?.toString() != hintText) {
                val search = v.text.toString()
                searchHandle?.invoke(search)
            }
            true
        }

        // The empty text fires onTextChanged, which hides this icon again; the text color is left
        // as it was.
        clearImageView?.setOnClickListener {
            searchEditText?.setText("")
        }
    }

    fun setKeyword(text:String){
        // Empty input is ignored, leaving the field as it was, possibly still showing the gray
        // prompt; other text turns black and does not trigger a search.
        if (text.isNotEmpty()) {
            searchEditText?.setText(text)
            searchEditText?.setTextColor(Color.BLACK)
        }
    }

    /**
     * Stays null until bindBack is called, so earlier back taps are ignored.
     */
    private var backHandler:(() -> Unit)? = null
    fun bindBack(handler:() -> Unit){
        backHandler = handler
    }

    /**
     * Stays null until bindSearch is called, and a later call replaces the earlier handler.
     */
    private var searchHandle:((String) -> Unit)? = null
    fun bindSearch(handler:(String) -> Unit){
        searchHandle = handler
    }
}
