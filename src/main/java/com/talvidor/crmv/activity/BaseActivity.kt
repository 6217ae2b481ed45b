package com.talvidor.crmv.activity

import android.app.Activity
import android.app.ProgressDialog
import android.view.View
import android.view.ViewGroup

/**
 * Base of the plain (non-support) screens: holds the screen's progress dialog, which the
 * subclasses create, show and dismiss themselves, and the root view of the layout set with
 * setContentView (used, for example, to take the window token when hiding the keyboard).
 */
open class BaseActivity : Activity() {

    @JvmField
    protected var progressDialog: ProgressDialog? = null

    @JvmField
    protected var contentView: View? = null

    override fun setContentView(layoutResID: Int) {
        super.setContentView(layoutResID)
        contentView = findViewById<ViewGroup>(android.R.id.content).getChildAt(0)
    }
}
