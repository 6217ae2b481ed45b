/*
 * Builds a clock-in panel where the user enters a remark, collects up to four photo thumbnails and
 * submits both. The host sets two callbacks. bindPhotograph runs when the camera tile is tapped,
 * and bindSubmit receives the remark and the photo list when submit is tapped. Each setPhoto call
 * adds a thumbnail and moves the camera tile to the next free slot. resetData returns the panel to
 * a single visible camera tile and no photos.
 */
package com.talvidor.crmv.views

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import com.bumptech.glide.Glide
import com.talvidor.crmv.R
import com.talvidor.crmv.extents.parseString
import com.talvidor.crmv.helper.DeviceHelper
import com.talvidor.crmv.helper.LanguagesHelper
import org.json.JSONObject

/**
 * 拍照
 */
class WorkAttendancePhotographView : RelativeLayout {

    private var hintTextView: TextView? = null
    private var remarkEditText: EditText? = null
    private var photoContainerLayout: RelativeLayout? = null
    private var cameraImageView: ImageView? = null

    /**
     * Photos in the order they were added, at most four. The submit callback receives this same
     * list object, so a later resetData also empties any reference the callback kept.
     */
    private var photoList = mutableListOf<JSONObject>()

    private var photographHandle: (() -> Unit)? = null
    private var submitHandle: ((String, List<JSONObject>) -> Unit)? = null

    constructor(context: Context) : super(context) {
        initLayout(context)
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        initLayout(context)
    }

    private fun initLayout(context: Context) {
        LayoutInflater.from(context).inflate(R.layout.work_attendance_photograph_view, this)

        findViewById<View>(R.id.close_image_view)?.setOnClickListener {
            // Hides the soft keyboard that the remark field may have opened, then hides the panel.
            // If the service is missing, the safe cast skips that step.
            val manager = context.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
            manager?.hideSoftInputFromWindow(windowToken, 0)
            visibility = View.GONE
        }

        hintTextView = findViewById<View>(R.id.hint_text_view) as? TextView
        remarkEditText = findViewById<View>(R.id.remark_edit_text) as? EditText
        photoContainerLayout = findViewById<View>(R.id.photo_container_layout) as? RelativeLayout
        // Must run after photoContainerLayout is looked up, because the camera tile is added to
        // that container and nothing is added while it is still null.
        setCameraImageView()

        (findViewById<View>(R.id.submit_text_view) as? TextView)?.also { textView ->
            textView.setOnClickListener {
                val remark = remarkEditText?.text.toString()

                submitHandle?.invoke(remark, photoList)
            }
        }

        // language
        (findViewById<View>(R.id.title_text_view) as? TextView)?.text = LanguagesHelper.uiWorkAttendanceClockInInfo
        (findViewById<View>(R.id.remark_title_text_view) as? TextView)?.text = LanguagesHelper.uiWorkAttendanceRemark
        (findViewById<View>(R.id.photo_title_text_view) as? TextView)?.text = LanguagesHelper.uiWorkAttendancePhoto
        (findViewById<View>(R.id.submit_text_view) as? TextView)?.text = LanguagesHelper.operationSubmit
    }

    fun setPhoto(data: JSONObject) {
        // A fifth photo, or a record without a non-empty locPath, is ignored and leaves both the
        // list and the layout unchanged.
        if (photoList.size >= 4) {
            return
        }

        val path = data.parseString("locPath")
        if (path.isEmpty()) {
            return
        }

        photoList.add(data)

        val imageView = ImageView(context)
        Glide.with(context).load(path).placeholder(R.mipmap.default_image).into(imageView)

        val size = 60f
        // Gap between four 60 dp tiles across the screen width minus 60, with three gaps; the
        // width is treated as dp because the result goes through pxi. For a width of 360: (360 -
        // 60 - 240) / 3 = 20, so slot i starts at i * 80 dp.
        val edge = (DeviceHelper.getWidth(context) - 60 - 4 * size) / (4 - 1)
        val left = pxi((photoList.size - 1).toFloat() * (size + edge))
        val params = RelativeLayout.LayoutParams(pxi(size), pxi(size))
        params.leftMargin = left
        photoContainerLayout?.addView(imageView, params)

        // Once all four slots are full, the camera tile is hidden. Otherwise it is removed and
        // re-added one slot to the right of the newest photo.
        if (photoList.size == 4) {
            cameraImageView?.visibility = View.GONE
        } else {
            cameraImageView?.let {
                photoContainerLayout?.removeView(it)
                val cameraLeft = pxi(photoList.size.toFloat() * (size + edge))
                val cameraParams = RelativeLayout.LayoutParams(pxi(size), pxi(size))
                cameraParams.leftMargin = cameraLeft
                photoContainerLayout?.addView(it, cameraParams)
            }
        }
    }

    fun setHint(text: String) {
        hintTextView?.text = text
    }

    /**
     * After clearing, the camera tile goes back at the left edge and is made visible again, which
     * undoes the hiding done after a fourth photo.
     */
    fun resetData() {
        hintTextView?.let { it.text = "" }
        remarkEditText?.let { it.setText("") }
        photoList.clear()
        photoContainerLayout?.let {
            it.removeAllViews()

            val size = 60f
            val params = RelativeLayout.LayoutParams(pxi(size), pxi(size))
            cameraImageView?.let { imageView -> it.addView(imageView, params) }
        }
        cameraImageView?.visibility = View.VISIBLE
    }

    fun bindPhotograph(handle: () -> Unit) {
        this.photographHandle = handle
    }

    fun bindSubmit(handle: (String, List<JSONObject>) -> Unit) {
        this.submitHandle = handle
    }

    private fun setCameraImageView() {
        cameraImageView = ImageView(context)
        cameraImageView?.let {
            it.setImageResource(R.mipmap.field_add_photo)

            val size = 60f
            val params = RelativeLayout.LayoutParams(pxi(size), pxi(size))
            photoContainerLayout?.addView(it, params)

            it.setOnClickListener {
                photographHandle?.invoke()
            }
        }
    }

    private fun pxi(dpValue: Float): Int {
        return DeviceHelper.getPixel(context, dpValue)
    }
}
