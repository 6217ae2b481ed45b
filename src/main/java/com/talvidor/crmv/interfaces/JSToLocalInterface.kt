/*
 * Declares one method that page JavaScript can call with a string.
 */
package com.talvidor.crmv.interfaces

import android.webkit.JavascriptInterface

interface JSToLocalInterface {
    @JavascriptInterface
    fun normalJSToLocal(param: String)
}
