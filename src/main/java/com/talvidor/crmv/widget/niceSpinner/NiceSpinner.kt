package com.talvidor.crmv.widget.niceSpinner

import android.content.Context
import android.util.AttributeSet
import android.widget.ArrayAdapter
import android.widget.Spinner

/**
 * Drop-down picker of plain strings. The listener set with setOnItemSelectedListener (inherited
 * from AdapterView) reports the picked position in the attached list.
 */
class NiceSpinner : Spinner {

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)

    /**
     * Replaces the shown entries with the given texts, in order.
     */
    fun attachDataSource(dataset: List<String>) {
        val adapter = ArrayAdapter(context, android.R.layout.simple_spinner_item, dataset)
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        this.adapter = adapter
    }
}
