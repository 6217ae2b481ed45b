/*
 * Renders one form field from a FormFieldViewModel as a title row with a required mark and a
 * content area below it. The content area shows one of three things: styled text, a five-column
 * grid of image and video thumbnails above a list of file links, or an inline EditText for quick
 * editing. setModel is the entry point and rebuilds the content area, except when a quick edit for
 * the same model index is open; then it only refocuses the editor. Taps on the content, title,
 * navigation button, clear icon, call icon and files go to callbacks registered through the bind
 * methods. clickEvent opens quick editing, and quickEditEndEdit closes it and passes the typed
 * text to completeEditingHandler without changing the model itself.
 */
package com.talvidor.crmv.views

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Paint
import android.media.MediaMetadataRetriever
import android.media.ThumbnailUtils
import android.os.Handler
import android.os.Looper
import android.provider.MediaStore
import android.text.InputType
import android.text.SpannableString
import android.text.style.UnderlineSpan
import android.util.AttributeSet
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import com.bumptech.glide.Glide
import com.talvidor.crmv.R
import com.talvidor.crmv.dataModels.FieldModel
import com.talvidor.crmv.extents.toJSONArray
import com.talvidor.crmv.extents.toJSONList
import com.talvidor.crmv.helper.DeviceHelper
import com.talvidor.crmv.helper.LanguagesHelper
import com.talvidor.crmv.viewModels.FormFieldViewModel

import java.util.HashMap
import java.util.Timer
import java.util.TimerTask

import kotlin.concurrent.thread

import org.json.JSONObject

/**
 * Both constructors inflate the same layout. Every child lookup uses a nullable cast, so an id
 * that is missing from the layout leaves its field null, and calls on that field do nothing.
 */
class FormFieldView : RelativeLayout {
    /**
     * Set only through setModel and null until its first call. Every click listener checks it
     * first, so taps before a model is bound are ignored.
     */
    var model: FormFieldViewModel? = null
        private set
    private var requiredMarkTextView: TextView? = null
    private var titleTextView: TextView? = null
    private var contentLayout: RelativeLayout? = null
    private var clearImageView: ImageView? = null
    private var emptyTextView: TextView? = null
    private var callImageView: ImageView? = null
    private var bottomSplitLineView: View? = null
    private var rightImageView: ImageView? = null

    //快速编辑
    private var quickEditText: EditText? = null

    /**
     * Index of the model being quick-edited, or null when no edit is open. setModel and
     * quickEditEndEdit both use it as the "editing" flag.
     */
    private var quickEditIndex: Int? = null
    /**
     * Each callback below is optional and holds one slot. An unbound callback is skipped without
     * error, and binding again replaces the earlier one.
     */
    private var clickTitleHandler: (() -> Unit)? = null
    private var clickHandle: (() -> Unit)? = null

    private var clickNavHandle: (() -> Unit)? = null
    private var clearHandle: (() -> Unit)? = null
    private var callHandle: (() -> Unit)? = null
    private var completeEditingHandler: ((String) -> Unit)? = null


    constructor(context: Context) : super(context) {
        initLayout(context)
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        initLayout(context)
    }

    private fun initLayout(context: Context) {
        val inflater = LayoutInflater.from(context)
        inflater.inflate(R.layout.form_field_view, this)
        requiredMarkTextView = findViewById<View>(R.id.required_mark_text_view) as? TextView
        titleTextView = findViewById<View>(R.id.title_text_view) as? TextView
        contentLayout = findViewById<View>(R.id.content_layout) as? RelativeLayout
        clearImageView = findViewById<View>(R.id.clear_image_view) as? ImageView
        emptyTextView = findViewById<View>(R.id.batch_empty_text_view) as? TextView
        callImageView = findViewById<View>(R.id.call_image_view) as? ImageView
        rightImageView = findViewById<View>(R.id.right_image_view) as? ImageView
        bottomSplitLineView = findViewById(R.id.bottom_split_line_view)

        // The value is nulled and the view redrawn before clearHandle runs, so the listener sees
        // the view already in its empty state.
        clearImageView?.setOnClickListener {
            model?.let {
                it.setFieldValue(null)
                setModel(it)
                clearHandle?.invoke()
            }
        }

        emptyTextView?.text = LanguagesHelper.uiFormSetEmpty
        // Batch-empty toggle. Switching it on also nulls the value. Switching it off leaves the
        // value as it is, so a value cleared earlier stays null.
        emptyTextView?.setOnClickListener {
            model?.let {
                it.isBatchEmpty = !it.isBatchEmpty
                if (it.isBatchEmpty) {
                    it.setFieldValue(null)
                }
                setModel(it)
                clearHandle?.invoke()
            }
        }
        callImageView?.setOnClickListener { callHandle?.invoke() }
    }

    /**
     * Redraws the whole field from the given model and keeps it for later click handling.
     */
    fun setModel(model: FormFieldViewModel) {
        this.model = model

        // The mark shows when the field is always required or is required by a condition.
        requiredMarkTextView?.visibility = if (model.fieldModel.required || model.isRequiredOfRequiredCondition) View.VISIBLE else View.GONE

        //右箭头
        rightImageView?.visibility = if (model.readOnly || model.maskFieldJSON != null) View.GONE else View.VISIBLE

        titleTextView?.text = model.title
        // The title click listener is attached only in this branch, for external-link fields.
        // Their titles also get the operation color.
        if (model.fieldModel.isExternalLinks) {
            titleTextView?.setTextColor(resources.getColor(R.color.operation_title_color))
            titleTextView?.setOnClickListener {
                clickTitleHandler?.invoke()
            }
        } else {
            titleTextView?.setTextColor(resources.getColor(R.color.form_field_title_text_color))
        }
        bottomSplitLineView?.visibility = if (model.hideSplitLine) View.GONE else View.VISIBLE

        // If this view is quick-editing the same index, the content is not rebuilt, so the open
        // EditText and its unsaved text survive. For example, editing index 3 and calling setModel
        // with index 3 only refocuses. Any other index drops the edit state without calling
        // completeEditingHandler and redraws. A showType other than STRING or FILE leaves the
        // content area untouched.
        val quickEditIndex = model.index
        if (this.quickEditIndex != null && this.quickEditIndex == quickEditIndex) {
            this.quickEditText?.requestFocus()
        } else {
            this.quickEditIndex = null
            this.quickEditText = null

            when (model.showType) {
                FormFieldViewModel.ShowType.STRING -> this.showString(model)
                FormFieldViewModel.ShowType.FILE -> this.showFile(model)
                else -> {
                }
            }
        }
    }

    /**
     * Only editable TEXT_FIELD and NUMBER_FIELD models open quick editing here. Any other model
     * makes this call a no-op.
     */
    fun clickEvent() {
        val model = this.model ?: return
        if (!model.readOnly) {
            if (model.fieldModel.xtype == FieldModel.FieldType.TEXT_FIELD ||
                    model.fieldModel.xtype == FieldModel.FieldType.NUMBER_FIELD) {
                this.openQuickEditing(model)
            }
        }
    }

    fun bindClick(handle: () -> Unit) {
        this.clickHandle = handle
    }

    fun bindNavClick(handle: () -> Unit) {
        this.clickNavHandle = handle
    }

    fun bindClickTitle(handler: () -> Unit) {
        this.clickTitleHandler = handler
    }

    fun bindClear(handle: () -> Unit) {
        this.clearHandle = handle
    }

    fun bindCall(handle: () -> Unit) {
        this.callHandle = handle
    }

    fun bindShowBigPicture(handle: (((String) -> Unit))) {
        this.showBigPictureHandle = handle
    }

    fun bindCompleteEditing(handler: (String) -> Unit) {
        this.completeEditingHandler = handler
    }


    //----------------------------------查看String----------------------------------//

    private fun showString(model: FormFieldViewModel) {
        // An empty string gives a single 50dp row with a 16sp title and no content margin. A
        // non-empty string shrinks the title to a 20dp header above the value.
        contentLayout?.removeAllViews()

        if (model.showString.isEmpty()) {
            requiredMarkTextView?.layoutParams?.height = getPxi(50f)
            requiredMarkTextView?.textSize = 16f
            titleTextView?.layoutParams?.height = getPxi(50f)
            titleTextView?.textSize = 16f

            (contentLayout?.layoutParams as? RelativeLayout.LayoutParams)?.bottomMargin = 0
            clearImageView?.visibility = View.GONE
            callImageView?.visibility = View.GONE
        } else {
            requiredMarkTextView?.layoutParams?.height = getPxi(20f)
            requiredMarkTextView?.textSize = 14f
            titleTextView?.layoutParams?.height = getPxi(20f)
            titleTextView?.textSize = 13f

            (contentLayout?.layoutParams as? RelativeLayout.LayoutParams)?.bottomMargin = getPxi(10f)

            // Clearing is offered only for editable, non-batch, unmasked fields.
            clearImageView?.visibility = if (model.readOnly || model.isBatchUpdate || model.maskFieldJSON != null) View.GONE else View.VISIBLE
            // The call icon is the read-only counterpart of clear. It shows only for read-only,
            // unmasked phone or fixed-phone fields.
            callImageView?.visibility = if (model.readOnly && (model.fieldModel.isPhone || model.fieldModel.isFixedPhone) && model.maskFieldJSON == null) View.VISIBLE else View.GONE

            // getPxi treats this number as dp. The text width and the navigation button's left
            // margin share it, so the button starts where the text column ends.
            val width = (DeviceHelper.getWidth(this.context) - 100).toFloat()
            if (model.fieldModel.xtype == FieldModel.FieldType.LOCATION_FIELD && model.readOnly) {
                // Read-only location fields show the address text plus a separate button that
                // invokes clickNavHandle.
                val showText = CustomCopyTextView(this.context)
                showText.text = model.showString
                showText.textSize = 16f
                if (model.isUnqualified) {
                    showText.setTextColor(Color.RED)
                } else {
                    showText.setTextColor(Color.rgb(56, 166, 252))
                }
                val textVparam = RelativeLayout.LayoutParams(getPxi(width), RelativeLayout.LayoutParams.WRAP_CONTENT)

                contentLayout?.addView(showText, textVparam)
                showText.setOnClickListener { clickHandle?.invoke() }

                val intoNavigationButton = Button(this.context)
                intoNavigationButton.text = "导航"
                intoNavigationButton.setTextColor(Color.rgb(255, 255, 255))
                intoNavigationButton.textSize = 12f
                intoNavigationButton.setBackgroundResource(R.drawable.nav_btn_shape)
                // The button is 60×30dp and aligned to the top of the content area.
                val buttonParams = RelativeLayout.LayoutParams(getPxi(60.0f), getPxi(30.0f))
                buttonParams.leftMargin = getPxi(width)
                buttonParams.topMargin = getPxi(0.0f)

                contentLayout?.addView(intoNavigationButton, buttonParams)
                intoNavigationButton.setOnClickListener { clickNavHandle?.invoke() }

            } else {
                val showText = CustomCopyTextView(this.context)
                showText.text = model.showString
                // Red for unqualified values takes precedence over the link color. Phone,
                // HTML-editor and BASE_URL fields are colored as links. Assigning paint.flags for
                // BASE_URL replaces the paint's flags rather than adding to them.
                if (model.isUnqualified) {
                    showText.setTextColor(Color.RED)
                } else if (model.fieldModel.isPhone || model.fieldModel.isFixedPhone || model.fieldModel.xtype == FieldModel.FieldType.HTML_EDITOR_FIELD || model.fieldModel.xtype == FieldModel.FieldType.BASE_URL) {
                    showText.setTextColor(Color.rgb(56, 166, 252))
                    if (model.fieldModel.xtype == FieldModel.FieldType.BASE_URL) {
                        showText.paint.flags = Paint.UNDERLINE_TEXT_FLAG
                        showText.paint.isAntiAlias = true
                    }

                } else {
                    showText.setTextColor(Color.BLACK)
                }
                showText.textSize = 16f
                val vparam = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT)
                contentLayout?.addView(showText, vparam)
                showText.setOnClickListener { clickHandle?.invoke() }
            }
        }

        // The batch-empty button appears only for editable batch updates. Its label and background
        // both reflect isBatchEmpty.
        if (!model.readOnly && model.isBatchUpdate) {
            emptyTextView?.visibility = View.VISIBLE
            emptyTextView?.text = if (model.isBatchEmpty) LanguagesHelper.uiFormEmpty else LanguagesHelper.uiFormSetEmpty
            emptyTextView?.background = resources.getDrawable(if (model.isBatchEmpty) R.drawable.batch_vacant_shape else R.drawable.batch_empty_shape)
        } else {
            emptyTextView?.visibility = View.GONE
        }
    }

    /**
     * 获取视频的一帧图
     *
     * @param videoUrl 视频地址
     */
    public fun getNetVideoBitmap(videoUrl: String?): Bitmap? {
        var bitmap: Bitmap? = null
        var media: MediaMetadataRetriever = MediaMetadataRetriever()
        try {
            media.setDataSource(videoUrl, HashMap())
            bitmap = media.getFrameAtTime();
        } catch (e: RuntimeException) {
            e.printStackTrace()
        } finally {
            media.release()
        }
        return bitmap;
    }

    //----------------------------------查看Files----------------------------------//
    private var showBigPictureHandle: ((String) -> Unit)? = null

    /**
     * File fields never offer clear, batch-empty or call, so those icons are hidden first.
     */
    private fun showFile(model: FormFieldViewModel) {
        clearImageView?.visibility = View.GONE
        emptyTextView?.visibility = View.GONE
        callImageView?.visibility = View.GONE
        contentLayout?.removeAllViews()


        if (model.showFileList.isEmpty()) {
            requiredMarkTextView?.layoutParams?.height = getPxi(50f)
            requiredMarkTextView?.textSize = 16f
            titleTextView?.layoutParams?.height = getPxi(50f)
            titleTextView?.textSize = 16f
            (contentLayout?.layoutParams as? RelativeLayout.LayoutParams)?.bottomMargin = 0
        } else {
            requiredMarkTextView?.layoutParams?.height = getPxi(20f)
            requiredMarkTextView?.textSize = 14f
            titleTextView?.layoutParams?.height = getPxi(20f)
            titleTextView?.textSize = 13f
            (contentLayout?.layoutParams as? RelativeLayout.LayoutParams)?.bottomMargin = getPxi(10f)

            var heightPhoto = 0f
            var heightFile = 0f
            // Entries come from parsing model.value's string form as a JSON array of objects.
            // JSONObject.get throws if an entry lacks "name", or a file entry lacks "orgName".
            val jsonDealFile = model.value.toString().toJSONArray().toJSONList().toMutableList()
            var jsonPhoto = mutableListOf<JSONObject>()
            var jsonFile = mutableListOf<JSONObject>()
            jsonDealFile.forEach {
                // Media is split from other files by case-sensitive extension. Names ending in
                // ".png", ".jpg", ".jpeg", ".mp4" or ".MOV" go to the grid. For example, "a.JPG"
                // or "b.mov" goes to the file list.
                if (it.get("name").toString().endsWith(".png") || it.get("name").toString().endsWith(".jpg") || it.get("name").toString().endsWith(".jpeg") || it.get("name").toString().endsWith(".mp4") || it.get("name").toString().endsWith(".MOV")) {
                    jsonPhoto.add(it)
                } else {
                    jsonFile.add(it)
                }
            }
            if (jsonPhoto.size > 0) {
                // Tiles are 1.5 times as tall as they are wide. For example, a width of 360 gives
                // (360 − 90) / 5 = 54, so each tile is 54 wide and 81 tall.
                var photoWidth = this.getFileWidth()
                var photoHeight = photoWidth * 1.5f
                jsonPhoto.forEachIndexed { index, jsonObject ->
                    var showImage = ImageView(this.context)
                    var showUrl = jsonObject.get("name").toString()
                    // The display URL is the last showFileList entry that contains the raw name.
                    // If no entry contains it, the raw name is used.
                    model.showFileList.forEach {
                        if (it.contains(showUrl)) {
                            showUrl = it
                        }
                    }
                    // Images load through Glide with a placeholder. Video thumbnails are built on
                    // a new thread: http URLs go through getNetVideoBitmap and other paths through
                    // a local micro thumbnail. The bitmap is then posted to the main thread, and a
                    // null bitmap leaves the tile blank.
                    if (showUrl.endsWith(".png") || showUrl.endsWith(".jpg") || showUrl.endsWith("jpeg")) {
                        Glide.with(this.context).load(showUrl).placeholder(R.mipmap.default_image).into(showImage)
                    } else if (showUrl.endsWith(".mp4") || showUrl.endsWith(".MOV")) {
                        thread {
                            var thumb = if (showUrl.startsWith("http")) {
                                getNetVideoBitmap(showUrl)
                            } else {
                                ThumbnailUtils.createVideoThumbnail(showUrl, MediaStore.Video.Thumbnails.MICRO_KIND)
                            }
                            Handler(Looper.getMainLooper()).post {
                                showImage.setImageBitmap(thumb)
                            }
                        }
                    }


                    // Five tiles per row with a gap of 10. For example, index 7 at 54×81 falls in
                    // column 2 and row 1, so x = 64 × 2 = 128 and y = 91. heightPhoto then becomes
                    // the last tile's bottom: 91 + 81 = 172.
                    var x = (photoWidth + 10f) * (index % 5)
                    var y = (photoHeight + 10f) * (index / 5)

                    val vparam = RelativeLayout.LayoutParams(getPxi(photoWidth), getPxi(photoHeight))
                    vparam.leftMargin = getPxi(x)
                    vparam.topMargin = getPxi(y)
                    contentLayout?.addView(showImage, vparam)

                    heightPhoto = y + photoHeight

                    // Videos get a centered text label that reuses the tile's layout params. It is
                    // added after the image, so it draws on top of it.
                    if (showUrl.endsWith(".mp4") || showUrl.endsWith(".MOV")) {
                        val bo = TextView(this.context)
                        bo.text = "播放"
                        bo.setTextColor(resources.getColor(R.color.operation_title_color))
                        bo.setGravity(Gravity.CENTER)
                        contentLayout?.addView(bo, vparam)
                    }

                    showImage.setOnClickListener {
                        showBigPictureHandle?.invoke(showUrl)
                    }
                }
            }

            // Non-media files are listed below the photo grid
            heightFile = heightPhoto

            // Each file row is 50dp tall on a 60dp step, starting below the grid. For example,
            // index 2 after a grid bottom of 172 sits at y = 292. The row shows the underlined
            // orgName, and a tap passes the resolved URL to showBigPictureHandle.
            if (jsonFile.size > 0) {
                jsonFile.forEachIndexed { index, jsonObject ->
                    val showText = TextView(this.context)
                    var showUrl = jsonObject.get("name").toString()
                    model.showFileList.forEach {
                        if (it.contains(showUrl)) {
                            showUrl = it
                        }
                    }
                    val y = 60f * index + heightFile

                    val vparam = RelativeLayout.LayoutParams(getPxi(this.getFileWidthFile()), getPxi(50f))
                    vparam.leftMargin = getPxi(20f)
                    vparam.topMargin = getPxi(y)
                    contentLayout?.addView(showText, vparam)
                    val mContent = jsonObject.get("orgName").toString()
                    val mContentSpan = SpannableString(mContent)
                    val underLineSpan = UnderlineSpan()
                    mContentSpan.setSpan(underLineSpan, 0, mContentSpan.length, 0)
                    showText.text = mContentSpan
                    showText.setOnClickListener {
                        showBigPictureHandle?.invoke(showUrl)
                    }
                }
            }
        }
    }

    //----------------------------------快速编辑----------------------------------//
    private fun openQuickEditing(model: FormFieldViewModel) {
        // The index is recorded first, so a setModel call for this index while editing keeps the
        // editor instead of redrawing.
        quickEditIndex = model.index

        contentLayout?.removeAllViews()

        (contentLayout?.layoutParams as? RelativeLayout.LayoutParams)?.bottomMargin = getPxi(10f)
        requiredMarkTextView?.layoutParams?.height = getPxi(20f)
        requiredMarkTextView?.textSize = 14f
        titleTextView?.layoutParams?.height = getPxi(20f)
        titleTextView?.textSize = 13f

        clearImageView?.visibility = View.GONE
        callImageView?.visibility = View.GONE

        // A null value starts the editor empty.
        val stringText = (model.value ?: "").toString()

        quickEditText = EditText(this.context)
        quickEditText?.setText(stringText)
        quickEditText?.textSize = 16f
        quickEditText?.background = null
        quickEditText?.setPadding(0, 0, 0, 0)
        quickEditText?.imeOptions = EditorInfo.IME_ACTION_DONE
        quickEditText?.isFocusable = true
        quickEditText?.isFocusableInTouchMode = true

        // Text fields accept multi-line text. Number fields accept signed decimals.
        var inputType = InputType.TYPE_TEXT_FLAG_MULTI_LINE or InputType.TYPE_CLASS_TEXT
        if (model.fieldModel.xtype == FieldModel.FieldType.NUMBER_FIELD) {
            inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL or InputType.TYPE_NUMBER_FLAG_SIGNED
        }
        quickEditText?.inputType = inputType

        val vparam = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT)
        contentLayout?.addView(quickEditText, vparam)

        quickEditText?.requestFocus()
        // The cursor is placed at the end of the existing text.
        quickEditText?.setSelection(stringText.length)

        // The keyboard is requested 300 ms later, after the new EditText has been added and asked
        // for focus. The task runs on the Timer's thread, not the main thread. If editing has ended
        // by then, no keyboard is requested.
        Timer().schedule(object : TimerTask() {
            override fun run() {
                val inputM = getContext().getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
                quickEditText?.let { inputM?.showSoftInput(it, 0) }
            }
        }, 300)

        // Any editor action, including the Done key, ends the edit. Returning true consumes the
        // action.
        quickEditText?.setOnEditorActionListener { _, _, _ ->
            quickEditEndEdit()
            true
        }


    }

    /**
     * Callable from outside as well as from the Done action. The null check makes repeated calls
     * no-ops, and the text is read before the editor is removed. The content area is left empty,
     * and the view does not redraw itself, so the old value reappears only when setModel is called
     * again.
     */
    fun quickEditEndEdit() {
        if (quickEditIndex == null) {
            return
        }

        quickEditIndex = null

        val stringText = quickEditText?.text.toString()

        quickEditText?.clearFocus()
        contentLayout?.removeAllViews()
        quickEditText = null

        val inputM = getContext().getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
        // The keyboard is hidden through the window token, which works even though the editor has
        // already been detached.
        inputM?.hideSoftInputFromWindow(this.windowToken, 0)


        this.completeEditingHandler?.invoke(stringText)
    }

    /**
     * Converts dp to pixels through DeviceHelper, truncating toward zero.
     */
    private fun getPxi(dpValue: Float): Int {
        return DeviceHelper.getPixel(this.context, dpValue).toInt()
    }

    /**
     * The screen width minus 90, divided into five columns. Integer division runs before the float
     * conversion.
     */
    private fun getFileWidth(): Float {
        return ((DeviceHelper.getWidth(this.context) - 50 - 40) / 5).toFloat()
    }
    /**
     * File rows span the screen width minus 40.
     */
    private fun getFileWidthFile(): Float {
        return (DeviceHelper.getWidth(this.context) - 40).toFloat()
    }
}
