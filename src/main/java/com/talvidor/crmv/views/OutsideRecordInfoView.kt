/*
 * Builds an outside-record entry form with a remark box, the current time, a location label and a
 * grid of attached files with an add tile. fileList is the shared state: addFile, addFiles and the
 * delete buttons change it, and every change calls refreshPhotoLayout to rebuild the whole grid
 * from it. The grid has five tiles per row, and each file tile carries a small delete button at
 * its top-right corner. While fewer than maxNum files are attached, an add tile takes the next
 * free slot. Tapping it calls the photograph handler, or, when byCamera is false, opens an action
 * sheet that offers the camera or the photo library. Each user action is passed out through the
 * handlers set by the bind methods.
 */
package com.talvidor.crmv.views

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import com.bumptech.glide.Glide
import com.talvidor.crmv.R
import com.talvidor.crmv.dialogs.ActionSheetDialog
import com.talvidor.crmv.extents.parseString
import com.talvidor.crmv.extents.toJSONObject
import com.talvidor.crmv.extents.toStringOfMDHMPattern
import com.talvidor.crmv.helper.DeviceHelper
import com.talvidor.crmv.helper.LanguagesHelper
import com.talvidor.crmv.helper.UrlHelper
import org.json.JSONObject
import java.util.Date

class OutsideRecordInfoView : RelativeLayout {

    private var remarkEditText: EditText? = null

    private var photoLayout: RelativeLayout? = null

    private var timeTextView: TextView? = null

    private var locationTextView: TextView? = null


    private var photographHandle: (() -> Unit)? = null

    private var selectPhoneHandle: ((Int) -> Unit)? = null

    private var showBigPictureHandle: ((String) -> Unit)? = null

    private var refreshLocationHandle: (() -> Unit)? = null

    private var showLocationHandle: ((JSONObject) -> Unit)? = null


    /**
     * Built on first use and then reused, so its two actions are added only once.
     */
    private var actionSheetDialog: ActionSheetDialog? = null

    /**
     * 文件列表
     */
    var fileList = mutableListOf<JSONObject>()
        private set

    /**
     * The most files the grid accepts. Once fileList reaches this size, the add tile is no longer
     * drawn.
     */
    private var maxNum = 9

    /**
     * 是否调用源生相机获取图片
     */
    var byCamera: Boolean = true

    /**
     * 位置信息
     */
    var geoInfo: JSONObject? = null
        set(value) {
            field = value
            // Setting geoInfo also updates the location label. A null value or a missing
            // "location" key follows parseString's result.
            locationTextView?.text = value?.parseString("location")
        }

    /***********************************************************************
     * 构造方法
     **********************************************************************/

    constructor(context: Context) : super(context) {
        // Every constructor inflates the same layout, so the child views exist whatever way the
        // view is created.
        initLayout(context)
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        initLayout(context)
    }

    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle) {
        initLayout(context)
    }

    /***********************************************************************
     * private 事件
     **********************************************************************/

    private fun initLayout(context: Context) {
        // Inflating with this as the root attaches the layout's children directly to this view
        // before the findViewById lookups below.
        LayoutInflater.from(context).inflate(R.layout.outside_record_info_view, this)

        remarkEditText = findViewById<View>(R.id.remark_edit_text) as? EditText
        photoLayout = findViewById<View>(R.id.photo_layout) as? RelativeLayout
        timeTextView = findViewById<View>(R.id.current_time_text_view) as? TextView
        locationTextView = findViewById<View>(R.id.location_text_view) as? TextView

        remarkEditText?.hint = LanguagesHelper.uiOutsideRecordRemarkPlaceholder
        // The time is read once here and is not updated afterwards.
        timeTextView?.text = Date().toStringOfMDHMPattern()

        (findViewById<View>(R.id.refresh_text_view) as? TextView)?.apply {
            text = "【${LanguagesHelper.uiWorkAttendanceRefreshLocation}】"
            setOnClickListener {
                refreshLocationHandle?.invoke()
            }
        }

        locationTextView?.setOnClickListener {
            // A tap does nothing until geoInfo has been set.
            geoInfo?.let {
                showLocationHandle?.invoke(it)
            }
        }

        // With an empty fileList, this first build draws only the add tile, at slot 0.
        refreshPhotoLayout()
    }

    /***********************************************************************
     * public 方法
     **********************************************************************/

    fun addFile(file: String) {
        // The string is parsed as JSON, so it is expected to carry keys such as "localPath" or
        // "name".
        fileList.add(file.toJSONObject())
        refreshPhotoLayout()
    }

    fun addFiles(files: List<JSONObject>) {
        fileList.addAll(files)
        refreshPhotoLayout()
    }

    fun getRemark(): String {
        // Returns an empty string when the remark view was not found or holds no text.
        return remarkEditText?.text?.toString() ?: ""
    }


    fun bindPhotograph(handle: (() -> Unit)) {
        photographHandle = handle
    }

    fun bindSelectPhoto(handel: ((Int) -> Unit)) {
        // The handler receives the number of files that can still be added.
        selectPhoneHandle = handel
    }

    fun bindShowBigPicture(handle: ((String) -> Unit)) {
        showBigPictureHandle = handle
    }

    fun bindRefreshLocation(handle: (() -> Unit)) {
        refreshLocationHandle = handle
    }

    fun bindShowLocation(handle: ((JSONObject) -> Unit)) {
        showLocationHandle = handle
    }

    /***********************************************************************
     * private 方法
     **********************************************************************/

    private fun refreshPhotoLayout() {
        // The whole grid is rebuilt from fileList each time, so each tile's index always matches
        // the list position it was built from.
        photoLayout?.removeAllViews()
        fileList.forEachIndexed { index, json ->
            val path = if (json.has("localPath"))
                json.parseString("localPath")
            else UrlHelper.getFileAddress(json.parseString("name"))
            setFileImage(path, index)
        }
        // The add tile takes the slot right after the last file. For example, 4 files put it at
        // slot 4.
        if (fileList.size < maxNum) {
            setCameraImage(fileList.size)
        }
    }

    private fun setFileImage(path: String, index: Int) {
        val imageView = ImageView(context)
        imageView.scaleType = ImageView.ScaleType.FIT_XY
        // The extension check is case-sensitive. Only paths ending in these endings load through
        // Glide with a placeholder; any other file shows a generic file icon.
        if (path.endsWith(".png") || path.endsWith(".jpg") || path.endsWith("jpeg")) {
            Glide.with(context!!).load(path).placeholder(R.mipmap.default_image).into(imageView)
        } else {
            imageView.setImageResource(R.mipmap.file_default_icon)
        }
        // Worked example: if getWidth returns 360, width is (360 − 60) / 5 = 60 and the step is
        // 70. Index 7 is then at left (7 % 5) × 70 = 140 and top (7 / 5) × 70 = 70. Every value
        // goes through getPxi.
        val width = (DeviceHelper.getWidth(context!!) - 60) / 5.toFloat()
        val size = width + 10
        val left = (index % 5) * (size)
        val top = (index / 5) * (size)
        val fieldLayout = RelativeLayout.LayoutParams(getPxi(width), getPxi(width))
        fieldLayout.leftMargin = getPxi(left)
        fieldLayout.topMargin = getPxi(top)
        photoLayout?.addView(imageView, fieldLayout)

        imageView.setOnClickListener {
            showBigPictureHandle?.invoke(path)
            (context!!.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager)?.hideSoftInputFromWindow(windowToken, 0)
        }

        val fieldDeleteImage = ImageButton(context!!)
        fieldDeleteImage.setBackgroundResource(R.mipmap.field_delete_photo)
        fieldDeleteImage.setOnClickListener {
            // The index was captured when this tile was built. Because each removal rebuilds the
            // grid, it still matches, and the size check skips a stale tap.
            if (fileList.size > index) {
                fileList.removeAt(index)
                refreshPhotoLayout()
            }
        }
        val deleteLayout = RelativeLayout.LayoutParams(getPxi(20f), getPxi(20f))
        // The 20-unit button sits at the tile's top-right corner. With the numbers above, it is at
        // left 140 + 60 − 20 = 180 and top 70.
        deleteLayout.leftMargin = getPxi(left + width - 20)
        deleteLayout.topMargin = getPxi(top)
        photoLayout?.addView(fieldDeleteImage, deleteLayout)
    }

    private fun setCameraImage(index: Int) {
        val image = ImageView(context!!)
        image.setImageResource(R.mipmap.field_add_photo)
        // Uses the same geometry as the file tiles, so the add tile lines up as the next cell in
        // the grid.
        val width = (DeviceHelper.getWidth(context!!) - 60) / 5.toFloat()
        val size = width + 10
        val left = (index % 5) * (size)
        val top = (index / 5) * (size)
        val fieldLayout = RelativeLayout.LayoutParams(getPxi(width), getPxi(width))
        fieldLayout.leftMargin = getPxi(left)
        fieldLayout.topMargin = getPxi(top)
        photoLayout?.addView(image, fieldLayout)

        image.setOnClickListener {
            // byCamera picks between going straight to the camera handler and offering the camera
            // or the photo library.
            if (byCamera) {
                photographHandle?.invoke()
            } else {
                showActionSheetDialog()
            }
        }
    }

    private fun showActionSheetDialog() {
        if (actionSheetDialog == null) {
            actionSheetDialog = ActionSheetDialog(context)
            actionSheetDialog?.addAction(LanguagesHelper.sheetCamera) {
                photographHandle?.invoke()
            }
            actionSheetDialog?.addAction(LanguagesHelper.sheetPhotoLibrary) {
                // fileList.size is read at tap time, so the count stays current even though the
                // dialog is reused. For example, 6 files gives 9 − 6 = 3.
                selectPhoneHandle?.invoke(maxNum - fileList.size)
            }
        }
        actionSheetDialog?.show()
    }

    private fun getPxi(dpValue: Float): Int {
        return DeviceHelper.getPixel(context, dpValue)
    }
}
