/*
 * A shared, stateless click listener that does nothing on any click.
 */
package com.talvidor.crmv.activity

import android.view.View

object ShowRecordActivityNoOpClickListener : View.OnClickListener
{
    override fun onClick(v: View?)
    {

    }
}
