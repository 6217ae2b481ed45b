/*
 * Handles the reply to the location-submit POST: it closes the wait dialog, then either shows a
 * success hint and reloads the record form through the confirm listener's activity, or shows an
 * error message.
 */
package com.talvidor.crmv.activity

import com.talvidor.crmv.Global
import com.talvidor.crmv.extents.parseBoolean
import com.talvidor.crmv.extents.parseString
import com.talvidor.crmv.helper.LanguagesHelper
import com.talvidor.crmv.widget.WaitDialog
import org.json.JSONObject

class ShowRecordActivityOperationSubmitLocationCallback(
    val parent: ShowRecordActivityOperationSubmitLocationConfirmListener,
    val waitDialog: WaitDialog
) : (Boolean, JSONObject) -> Unit
{
    override fun invoke(status: Boolean, data: JSONObject)
    {
        waitDialog.dismiss()
        // Both the request status and the reply's success flag must be true; otherwise the reply's
        // msg is shown, or a generic failure text when msg is empty.
        if (status && data.parseBoolean("success"))
        {
            Global.showMessage(LanguagesHelper.hintOperationSuccess)
            parent.activity.loadFormValues()
        }
        else
        {
            var message = data.parseString("msg")
            if (message.isEmpty())
            {
                message = LanguagesHelper.errorOperationFailure
            }
            Global.showMessage(message)
        }
    }

}
