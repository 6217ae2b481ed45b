/*
 * Hides the background, the video view and the button together on any click, so all three vanish
 * as one overlay.
 */
package com.talvidor.crmv.activity

import android.view.View
import android.widget.TextView
import android.widget.VideoView

class FieldEditBigPictureCloseListener(
        private val bg: View,
        private val videoView: VideoView,
        private val btn: TextView) : View.OnClickListener {

    override fun onClick(v: View) {
        bg.visibility = View.GONE
        videoView.visibility = View.GONE
        btn.visibility = View.GONE
    }

}
