/*
 * A shared, stateless click listener whose handler ignores every click.
 */
package com.talvidor.crmv.activity

import android.view.View

object ShowRecordActivityOperationSubmitLocationCancelListener : View.OnClickListener
{
    override fun onClick(v: View?)
    {

    }
}
