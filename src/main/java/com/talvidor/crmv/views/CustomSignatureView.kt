/*
 * Shows a signature pad with clear and confirm actions and hands the saved signature to a caller
 * as a JSON string. initLayout wires the buttons once at construction, and the caller registers
 * its callback later through bindSubmitSignature. Confirm saves the drawing to a new file, runs
 * FileHelper's white-background step on it, then passes a one-element JSON array whose localPath
 * is that file's path. Tapping the top spacer, or confirming a drawn signature, hides the whole
 * view.
 */
package com.talvidor.crmv.views

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.RelativeLayout
import android.widget.TextView
import com.talvidor.crmv.R
import com.talvidor.crmv.helper.ExternalStorageHelper
import com.talvidor.crmv.helper.FileHelper
import com.talvidor.crmv.helper.LanguagesHelper
import com.venusic.handwrite.view.HandWriteView
import java.io.IOException

class CustomSignatureView : RelativeLayout {
    private var handWriteView: HandWriteView? = null
    /**
     * Stays null until bindSubmitSignature is called; confirming before that still saves the file,
     * but the path is passed to no one.
     */
    private var submitSignatureHandle: ((imageJson: String) -> Unit)? = null

    constructor(context: Context) : super(context) {
        initLayout(context)
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        initLayout(context)
    }

    private fun initLayout(context: Context) {
        LayoutInflater.from(context).inflate(R.layout.custom_signature_view, this)

        handWriteView = findViewById<View>(R.id.hand_write_view) as? HandWriteView
        val clearTextView = (findViewById<View>(R.id.clear_text_view) as? TextView)?.apply {
            text = LanguagesHelper.operationClear
        }
        clearTextView?.setOnClickListener {
            handWriteView?.clear()
        }
        val confirmTextView = (findViewById<View>(R.id.confirm_text_view) as? TextView)?.apply {
            text = LanguagesHelper.operationConfirm
        }
        confirmTextView?.setOnClickListener {
            // Comparing with true also covers a null handWriteView, so confirm does nothing unless
            // the pad exists and reports isSign.
            if (handWriteView?.isSign == true) {
                // Hiding happens before the save, so the view stays hidden even if saving throws.
                visibility = View.GONE
                val pictureFile = ExternalStorageHelper.createPhotoPath(context)
                try {
                    handWriteView?.save(pictureFile.absolutePath)
                    FileHelper.drawWhiteBgToImage(pictureFile)
                    // 保存成功
                    submitSignatureHandle?.invoke("[{\"localPath\":\"$pictureFile\"}]")
                } catch (e: IOException) {
                    // An IOException from save or the background step is only printed, and the
                    // callback is not invoked.
                    e.printStackTrace()
                }
            }
        }
        findViewById<View?>(R.id.top_space_view)?.setOnClickListener {
            visibility = View.GONE
        }
    }

    fun bindSubmitSignature(handle: (imageJson: String) -> Unit) {
        submitSignatureHandle = handle
    }
}
