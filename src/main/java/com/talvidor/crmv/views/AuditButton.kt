package com.talvidor.crmv.views

import android.content.Context
import android.util.AttributeSet
import android.widget.Button

/**
 * A button that carries, next to its label, the audit-result value the server gave for it; that
 * value is what gets submitted when the button is the chosen one.
 */
class AuditButton : Button {

    var value: String = ""

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)
}
