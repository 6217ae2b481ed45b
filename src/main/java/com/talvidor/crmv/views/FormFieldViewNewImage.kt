/*
 * Shows a form field whose value is a JSON array of attached files. Picture and video entries
 * become a five-column thumbnail grid, and all other entries become underlined name links stacked
 * under the grid. The button inside the content area is then resized to span both. The layout is
 * inflated at construction. The handlers are bound through the bind methods, and each setModel
 * call fills the header and rebuilds every dynamic child from scratch, tracking them in
 * listImageViewArr so the next call can remove them.
 */
package com.talvidor.crmv.views

import android.content.Context
import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import android.media.ThumbnailUtils
import android.os.Handler
import android.os.Looper
import android.provider.MediaStore
import android.text.SpannableString
import android.text.style.UnderlineSpan
import android.util.AttributeSet
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import com.bumptech.glide.Glide
import com.talvidor.crmv.R
import com.talvidor.crmv.extents.toJSONArray
import com.talvidor.crmv.extents.toJSONList
import com.talvidor.crmv.helper.DeviceHelper
import com.talvidor.crmv.viewModels.FormFieldViewModel

import kotlin.concurrent.thread

import org.json.JSONObject

class FormFieldViewNewImage: RelativeLayout {
    private var titleTextView: TextView? = null
    private var requiredMarkTextView: TextView? = null
    private var rightImageView: ImageView? = null
    private var bottomSplitLineView: View? = null
    var showImageContentView: RelativeLayout? = null
    var plBtn: Button? = null
    /**
     * Holds every view added by showFile (thumbnails, "播放" labels, file links) so the next rebuild
     * can remove exactly those and leave the inflated children in place.
     */
    private val listImageViewArr: ArrayList<View> = arrayListOf()

    var model: FormFieldViewModel? = null
        private set
    private var clickNavHandle: (() -> Unit)? = null
    private var clickHandle: (() -> Unit)? = null
    private var updateModelData: ((String, FormFieldViewModel) -> Unit)? = null
    internal var showBigPictureHandle: ((String) -> Unit)? = null

    constructor(context: Context): super(context) {
        initLayout(context)
    }

    constructor(context: Context, attrs: AttributeSet): super(context, attrs) {
        initLayout(context)
    }

    /**
     * Inflates into this layout, then looks up the fixed children. The title, the content button
     * and the right arrow are all wired to the same navigation handler.
     */
    private fun initLayout(context: Context) {
        LayoutInflater.from(context).inflate(R.layout.form_field_view_new_image, this)

        // setView
        requiredMarkTextView = findViewById<View>(R.id.required_mark_text_view) as? TextView

        titleTextView = findViewById<View>(R.id.title_text_view) as? TextView
        titleTextView?.setOnClickListener {
            clickNavHandle?.let { handle ->
                handle()
            }
        }
        showImageContentView = findViewById<View>(R.id.content_layout_image) as? RelativeLayout
        // plBtn must sit inside content_layout_image; if the lookup there fails, construction
        // throws instead of leaving the button null.
        plBtn = showImageContentView?.findViewById<Button>(R.id.plBtn) ?: throw TypeCastException("null cannot be cast to non-null type android.widget.Button")
        plBtn?.setOnClickListener {
            clickNavHandle?.let { handle ->
                handle()

            }
        }
        rightImageView = findViewById<View>(R.id.right_image_view) as? ImageView
        rightImageView?.setOnClickListener {
            clickNavHandle?.let { handle ->
                handle()
            }
        }
        bottomSplitLineView = findViewById<View>(R.id.bottom_split_line_view)
    }

    fun setModel(model: FormFieldViewModel) {
        this.model = model
        // The required mark shows when either the field itself is required or its required
        // condition holds.
        requiredMarkTextView?.visibility = if (model.fieldModel.required) View.VISIBLE else if (model.isRequiredOfRequiredCondition) View.VISIBLE else View.GONE
        // The arrow shows only for an editable field without a mask.
        rightImageView?.visibility = if (!model.readOnly && model.maskFieldJSON == null) View.VISIBLE else View.GONE
        titleTextView?.text = model.title

        if (model.readOnly) {
            titleTextView?.setTextColor(resources.getColor(R.color.form_field_title_text_color))
        } else {
            titleTextView?.setTextColor(resources.getColor(R.color.field_input_title))
        }

        bottomSplitLineView?.visibility = if (model.hideSplitLine) View.GONE else View.VISIBLE
        // Runs last, so the header is set even though showFile rebuilds the attachment views
        // separately.
        this.showFile(model)
    }

    fun bindClick(handle: () -> Unit) {
        clickHandle = handle
    }

    fun bindNavClick(handle: () -> Unit) {
        clickNavHandle = handle
    }

    fun bindShowBigPicture(handle: (String) -> Unit) {
        showBigPictureHandle = handle
    }

    /**
     * 获取网络视频截图
     */
    fun getNetVideoBitmap(videoUrl: String?): Bitmap? {
        var bitmap: Bitmap? = null
        val retriever = MediaMetadataRetriever()
        try {
            // 设置网络视频数据源
            retriever.setDataSource(videoUrl, HashMap())
            // 获得一帧图片
            bitmap = retriever.frameAtTime
        } catch (e: RuntimeException) {
            e.printStackTrace()
        } finally {
            retriever.release()
        }
        return bitmap
    }


    /**
     * Removes the views from the previous call first, so calling setModel repeatedly does not
     * stack duplicates.
     */
    private fun showFile(model :FormFieldViewModel) {
        // 隐藏内容
        // 隐藏 images
        listImageViewArr.forEach {
            showImageContentView?.removeView(it)
            if (it is TextView) {
                System.out.print("gggg")
            }
        }
        listImageViewArr.clear()
        // When showFileList is empty, the old views are still cleared but nothing is added, and
        // the button keeps its previous height.
        if (model.showFileList.isNotEmpty()) {
            val listFilesData: MutableList<JSONObject> = "${model.value}".toJSONArray().toJSONList().toMutableList()
            val listImagesData: MutableList<JSONObject> = arrayListOf()
            val listFileData: MutableList<JSONObject> = arrayListOf()
            listFilesData.forEach {
                // Sorts entries by name suffix, case-sensitively. A name ending in ".mov" in
                // lowercase or ".PNG" goes to the file-link list.
                if (it.get("name").toString().endsWith(".png") || it.get("name").toString().endsWith(".jpg") || it.get("name").toString().endsWith(".jpeg") || it.get("name").toString().endsWith(".mp4") || it.get("name").toString().endsWith(".MOV")) {
                    listImagesData.add(it)
                } else {
                    listFileData.add(it)
                }
            }
            // 展示图片
            var marginTopImage = 0.0f
            var marginTopFile = 0.0f
            var heightButton = 0.0f
            var heightButtonReal = 0.0f
            if (listImagesData.size > 0) {
                for (i in listImagesData.indices) {
                    val imgView = ImageView(context)
                    listImageViewArr.add(imgView)
                    val imageWith = getFileWidth()
                    val heightTemp = imageWith
                    val x = (imageWith + 10f) * (i % 5)
                    val yTemp = imageWith
                    // The grid is five columns wide with a row step of 1.5 × width + 10. For
                    // example, with a width of 60 and i = 7, x = 70 × 2 = 140 and y = 100 × 1 =
                    // 100, so the grid bottom becomes 100 + 90 = 190.
                    val y = (yTemp * 1.5f + 10f) * (i / 5)
                    marginTopImage = y + heightTemp * 1.5f
                    // These are overwritten on every pass, so after the loop they hold the bottom
                    // of the last thumbnail, which is also the lowest row.
                    heightButtonReal = y + heightTemp * 1.5f
                    val imageParams = LayoutParams(
                        getPxi(imageWith), getPxi(imageWith * 1.5f)
                    )
                    imageParams.leftMargin = getPxi(x)
                    imageParams.topMargin = getPxi(y)
                    var localFilePath = listImagesData[i].get("name").toString()
                    // The bare name is swapped for the full local path or URL that contains it. If
                    // several entries contain it, the last one in showFileList wins.
                    model.showFileList.forEach {
                        if (it.contains(localFilePath)) {
                            localFilePath = it
                        }
                    }
                    if (localFilePath.endsWith(".png") || localFilePath.endsWith(".jpg") || localFilePath.endsWith("jpeg")) {
                        Glide.with(context).load(localFilePath).placeholder(R.mipmap.default_image).into(imgView)
                    } else if (localFilePath.endsWith(".mp4") || localFilePath.endsWith(".MOV")) {
                        // 创建线程
                        thread {
                            if (localFilePath.startsWith("http")) {
                                val bit = this.getNetVideoBitmap(localFilePath)
                                val ht = Handler(Looper.getMainLooper())
                                ht.post {
                                    imgView.setImageBitmap(bit)
                                }
                            } else {
                                val bitmap: Bitmap? = ThumbnailUtils.createVideoThumbnail(localFilePath, MediaStore.Video.Thumbnails.MICRO_KIND)
                                val ht = Handler(Looper.getMainLooper())
                                ht.post {
                                    imgView.setImageBitmap(bitmap)
                                }
                            }
                        }

                    }
                    showImageContentView?.addView(imgView, imageParams)
                    // Videos get a "播放" label with the same size and margins as the thumbnail,
                    // placed over it. It is added to listImageViewArr so it is removed on the next
                    // rebuild.
                    if (localFilePath.endsWith(".mp4") || localFilePath.endsWith(".MOV")) {
                        val textParams = LayoutParams(
                            getPxi(imageWith), getPxi(imageWith * 1.5f)
                        )
                        textParams.leftMargin = getPxi(x)
                        textParams.topMargin = getPxi(y)

                        val yuYinTextView = TextView(context)
                        yuYinTextView.text = "播放"
                        yuYinTextView.setTextColor(resources.getColor(R.color.operation_title_color))
                        yuYinTextView.gravity = Gravity.CENTER
                        listImageViewArr.add(yuYinTextView)
                        showImageContentView?.addView(yuYinTextView, textParams)
                    }

                    // The click passes the resolved path, not the bare name, to the big-picture
                    // handler.
                    imgView.setOnClickListener {
                        this.showBigPictureHandle?.let { handle ->
                            handle(localFilePath)
                        }
                    }
                }
            }
            // File links start directly below the last thumbnail row, or at 0 when there are no
            // pictures.
            marginTopFile = marginTopImage
            if (listFileData.size > 0) {
                for (i in listFileData.indices) {
                    val fileView = TextView(context)
                    listImageViewArr.add(fileView)
                    var localFilePath = listFileData[i].get("name").toString()
                    model.showFileList.forEach {
                        if (it.contains(localFilePath)) {
                            localFilePath = it
                        }
                    }
                    val imageWith = getFileWidthFile()
                    val x = 20f
                    // Rows are 50 high on a 60 step, which leaves a gap of 10. The heightButton
                    // value ends at the bottom of the last row.
                    val y = marginTopFile + i * 60f
                    val imageParams = LayoutParams(
                        getPxi(imageWith), getPxi(50f)
                    )
                    heightButton = y + 50.0f
                    imageParams.leftMargin = getPxi(x)
                    imageParams.topMargin = getPxi(y)
                    // The link text comes from orgName, while the click target uses the resolved
                    // path from name.
                    val orgName = listFileData[i].get("orgName").toString()
                    val content = SpannableString(orgName)
                    val span = UnderlineSpan()
                    content.setSpan(span, 0, content.length, 0)
                    fileView.text=content
                    showImageContentView?.addView(fileView, imageParams)
                    fileView.setOnClickListener {
                        this.showBigPictureHandle?.let { handle ->
                            handle(localFilePath)
                        }
                    }
                }
            }


            // 设置按钮高度
            val paramsTemp = plBtn?.layoutParams
            // The button height covers whichever block reaches lower, so for example max(190, 0) =
            // 190 when only pictures exist.
            paramsTemp?.height = getPxi(maxOf(heightButton, heightButtonReal))
        }


    }

    // 文件的宽度
    private fun getFileWidthFile(): Float =
        ((DeviceHelper.getWidth(context) - 40)).toFloat()
    /**
     * Each of the five columns gets a fifth of the width left after subtracting 90, using integer
     * division. For example, a device width of 390 gives 60. The result goes through getPxi along
     * with every other layout value here.
     */
    private fun getFileWidth(): Float =
        ((DeviceHelper.getWidth(context) - 50 - 40) / 5).toFloat()
    // dp to px
    private fun getPxi(value: Float): Int =
        DeviceHelper.getPixel(context, value)

}
