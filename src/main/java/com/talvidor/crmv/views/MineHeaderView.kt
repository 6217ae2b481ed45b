/*
 * Shows a profile header with an avatar, a name and a location, inflated from a layout into this
 * RelativeLayout. Both constructors inflate and look up the children before any setter can run. If
 * a child is missing or has another type, its field stays null and its setter does nothing. The
 * avatar's click listener reads the handler only when tapped, so bindAvatarClick works before or
 * after inflation.
 */
package com.talvidor.crmv.views

import android.content.Context
import android.graphics.Bitmap
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.BitmapImageViewTarget
import com.talvidor.crmv.R

class MineHeaderView : RelativeLayout {

    private var avatarImageView: ImageView? = null
    private var nameTextView: TextView? = null
    private var locationTextView: TextView? = null

    private var avatarClickHandler: (() -> Unit)? = null

    constructor(context: Context) : super(context){
        initLayout(context)
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs){
        initLayout(context)
    }

    private fun initLayout(context: Context){
        LayoutInflater.from(context).inflate(R.layout.mine_header_view, this)

        avatarImageView = findViewById<View>(R.id.avatar_image_view) as? ImageView
        nameTextView = findViewById<View>(R.id.name_text_view) as? TextView
        locationTextView = findViewById<View>(R.id.location_text_view) as? TextView

        avatarImageView?.setOnClickListener {
            avatarClickHandler?.invoke()
        }
    }

    fun setAvatar(path: String) {
        // Glide loads the path as a center-cropped bitmap, showing the male icon while loading and
        // again if the load fails.
        Glide.with(context).load(path).asBitmap().centerCrop().error(R.mipmap.mine_male)
                .placeholder(R.mipmap.mine_male)
        .into(object : BitmapImageViewTarget(avatarImageView){
            // Overridden so the loaded bitmap appears as a circular drawable rather than the
            // square bitmap the base target would set.
            override fun setResource(resource: Bitmap) {
                val drawable = RoundedBitmapDrawableFactory.create(this@MineHeaderView.resources, resource)
                drawable.isCircular = true
                avatarImageView?.setImageDrawable(drawable)
            }
        })
    }

    /**
     * Only value 2 selects the female icon; any other value, including 0 or an unknown code, falls
     * back to the male icon.
     */
    fun setGender(gender: Int) {
        avatarImageView?.setImageResource(if(gender == 2) R.mipmap.mine_famale else R.mipmap.mine_male)
    }

    fun setName(name: String) {
        nameTextView?.text = name
    }

    fun setLocation(location: String) {
        locationTextView?.text = location
    }

    fun bindAvatarClick(handler: () -> Unit) {
        avatarClickHandler = handler
    }
}
