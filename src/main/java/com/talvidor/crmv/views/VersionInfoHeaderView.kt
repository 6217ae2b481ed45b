/*
 * Builds a vertically stacked, horizontally centred header entirely in code, with no layout
 * resource. The icon and label come from the app's own applicationInfo through the package
 * manager. The version line joins a literal V with DeviceHelper.getAppVersion.
 */
package com.talvidor.crmv.views

import android.content.Context
import android.view.Gravity
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.talvidor.crmv.helper.DeviceHelper

/**
 * Header of the version-info list: the app's icon and name with its current version below.
 */
class VersionInfoHeaderView(context: Context) : LinearLayout(context) {

    init {
        orientation = VERTICAL
        gravity = Gravity.CENTER_HORIZONTAL
        // The same value, converted by DeviceHelper.getPixel, pads only the top and bottom; the
        // sides stay at 0.
        val padding = DeviceHelper.getPixel(context, 30f)
        setPadding(0, padding, 0, padding)

        val appInfo = context.applicationInfo
        val logoImageView = ImageView(context)
        logoImageView.setImageDrawable(appInfo.loadIcon(context.packageManager))
        // One size serves as both width and height, so the icon area is square.
        val logoSize = DeviceHelper.getPixel(context, 70f)
        addView(logoImageView, LayoutParams(logoSize, logoSize))

        val nameTextView = TextView(context)
        nameTextView.text = appInfo.loadLabel(context.packageManager)
        // setTextSize with a bare float is in scaled pixels, so the name follows the user's font
        // scale.
        nameTextView.textSize = 17f
        nameTextView.gravity = Gravity.CENTER
        addView(nameTextView, LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT))

        val versionTextView = TextView(context)
        // Example: a version of 2.3.1 is shown as V2.3.1.
        versionTextView.text = "V" + DeviceHelper.getAppVersion(context)
        versionTextView.gravity = Gravity.CENTER
        addView(versionTextView, LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT))
    }
}
