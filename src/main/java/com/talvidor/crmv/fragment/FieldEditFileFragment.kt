/*
 * Shows a grid of thumbnails for a list of JSON file entries, with a delete button on each tile
 * and an add tile while the limit is not reached. refreshContent removes every child view and
 * rebuilds the grid from fileList, so each change to the list is followed by a rebuild.
 * setExistingFiles only replaces the list. It therefore shows up when onCreateView builds the grid
 * or at the next rebuild. Taking photos, picking photos or videos, and previewing are left to
 * callbacks bound by the host. getFiles serialises the current list back to a JSON array string.
 */
package com.talvidor.crmv.fragment

import android.app.Fragment
import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import android.media.ThumbnailUtils
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.MediaStore
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import com.bumptech.glide.Glide
import com.talvidor.crmv.R
import com.talvidor.crmv.dialogs.ActionSheetDialog
import com.talvidor.crmv.extents.parseString
import com.talvidor.crmv.extents.toJSONArray
import com.talvidor.crmv.extents.toJSONList
import com.talvidor.crmv.helper.DeviceHelper
import com.talvidor.crmv.helper.LanguagesHelper
import com.talvidor.crmv.helper.UrlHelper

import java.util.HashMap

import kotlin.concurrent.thread

import org.json.JSONObject

//文件编辑detailViewView
class FieldEditFileFragment : Fragment() {

    /**
     * List order decides each tile's grid position, and that index is what the delete button and
     * the preview callback use.
     */
    private var fileList: MutableList<JSONObject> = mutableListOf()
    /**
     * The add tile appears only while the list is smaller than this. The pickers are told how many
     * slots remain, for example 9 - 4 = 5.
     */
    private var maxNum: Int = 9

    private var contentLayout: RelativeLayout? = null

    /**
     * When true, the add tile calls the photograph callback directly instead of opening the action
     * sheet.
     */
    private var byCamera = false
    fun setMaxNum(num: Int) {
        maxNum = num
    }

    fun setByCamera(flag: Boolean) {
        byCamera = flag
    }

    private var photographHandle: (() -> Unit)? = null

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_field_edit_file, container, false)
        contentLayout = view.findViewById<View>(R.id.content_layout) as? RelativeLayout
        refreshContent()
        return view
    }

    fun setExistingFiles(files: String) {
        // No rebuild happens here, so a grid that is already built keeps showing the old entries
        // until the next refresh.
        fileList = files.toJSONArray().toJSONList().toMutableList()
    }

    fun addFiles(files: List<JSONObject>) {
        fileList.addAll(files)
        refreshContent()
    }

    fun getFiles(): String {
        return fileList.toJSONArray().toString()
    }



    fun bindPhotograph(handle: () -> Unit) {
        photographHandle = handle
    }

    private var selectPhoneHandle: ((num: Int) -> Unit)? = null

    fun bindSelectPhoto(handel: (num: Int) -> Unit) {
        selectPhoneHandle = handel
    }

    private var selectVoideHandle: ((num: Int) -> Unit)? = null

    fun bindSelectVoide(handel: (num: Int) -> Unit) {
        selectVoideHandle = handel
    }


    private var showBigPictureHandle: ((url: String, index: Int) -> Unit)? = null

    fun bindShowBigPicture(handle: (url: String, index: Int) -> Unit) {
        showBigPictureHandle = handle
    }

    /**
     * An entry with localPath uses that path as is. Otherwise its name is resolved to an address
     * through UrlHelper.
     */
    private fun refreshContent() {
        contentLayout?.removeAllViews()
        for ((index, item) in fileList.withIndex()) {
            val path: String
            if (item.has("localPath")) {
                path = item.parseString("localPath")
            } else {
                val fileName = item.parseString("name")
                path = UrlHelper.getFileAddress(fileName)
            }
            setFileImage(path, index)
        }
        //添加
        if (fileList.size < maxNum) {
            // The add tile takes the slot right after the last file, whose index equals the list
            // size.
            setCameraImage(fileList.size)
        }
    }


    /**
     * Returns null when the source is rejected or cannot be read. The retriever is
     * released on every path.
     */
    fun getNetVideoBitmap(videoUrl: String?): Bitmap? {
        var bitmap: Bitmap? = null
        val retriever = MediaMetadataRetriever()
        try { //根据url获取缩略图
            // An empty header map is passed. Failures from this call and frameAtTime that are
            // RuntimeExceptions end up as a null result.
            retriever.setDataSource(videoUrl, HashMap())
            bitmap = retriever.frameAtTime
        } catch (e: RuntimeException) {
            e.printStackTrace()
        } finally {
            retriever.release()
        }
        return bitmap
    }

    private fun setFileImage(path: String, index: Int) {
        val image = ImageView(context)
        image.scaleType = ImageView.ScaleType.FIT_XY

        // Images load through Glide with a placeholder, .mp4 files get a generated thumbnail, and
        // any other type gets a generic icon.
        if (path.endsWith(".png") || path.endsWith(".jpg") || path.endsWith("jpeg")) {
            Glide.with(context).load(path).placeholder(R.mipmap.default_image).into(image)
        } else if (path.endsWith(".mp4")) {
            // Getting a frame blocks, so it runs on a worker thread. The bitmap, which may be
            // null, is posted to the main looper because views may only be touched there.
            thread {

                if (path.startsWith("http")) {
                    val bitmap = getNetVideoBitmap(path)
                    Handler(Looper.getMainLooper()).post {
                        image.setImageBitmap(bitmap)
                    }
                } else {
                    val bitmap = ThumbnailUtils.createVideoThumbnail(
                        path,
                        MediaStore.Video.Thumbnails.MICRO_KIND
                    )

                    Handler(Looper.getMainLooper()).post {
                        image.setImageBitmap(bitmap)
                    }
                }
            }
        } else {
            image.setImageResource(R.mipmap.file_default_icon)
        }

        // Five columns with 10-unit gaps, converted to pixels by getPxi. For example, width 360
        // gives (360-60)/5 = 60, and index 7 sits at column 2, row 1, so x = 70*2 = 140 and y =
        // 70.
        val itemSize = ((DeviceHelper.getWidth(context) - 60) / 5).toFloat()
        val x = (itemSize + 10) * (index % 5)
        val y = (itemSize + 10) * (index / 5)
        val rp =
            RelativeLayout.LayoutParams(getPxi(itemSize).toInt(), getPxi(itemSize).toInt())
        rp.leftMargin = getPxi(x)
        rp.topMargin = getPxi(y)
        contentLayout?.addView(image, rp)

        if (path.endsWith(".mp4")) {
            val txt = TextView(context)
            txt.text = "播放"
            txt.setTextColor(resources.getColor(R.color.operation_title_color))
            txt.gravity = Gravity.CENTER
            // The label reuses the tile's layout params, so it overlays the thumbnail and is
            // centred on it.
            contentLayout?.addView(txt, rp)
        }

        image.setOnClickListener {
            showBigPictureHandle?.invoke(path, index)
        }

        val photo = ImageButton(context)
        photo.setBackgroundResource(R.mipmap.field_delete_photo)
        photo.setOnClickListener {
            // The index is captured when the tile is built. The bounds check keeps removeAt from
            // throwing, and the rebuild renumbers the remaining tiles.
            if (fileList.size > index) {
                fileList.removeAt(index)
                refreshContent()
            }
        }
        val dp =
            RelativeLayout.LayoutParams(getPxi(20f).toInt(), getPxi(20f).toInt())
        // Puts the 20-unit delete button flush with the tile's top-right corner.
        dp.leftMargin = getPxi(x + itemSize - 20)
        dp.topMargin = getPxi(y)
        contentLayout?.addView(photo, dp)
    }

    /**
     * Created on first use and reused afterwards, so its actions are added only once.
     */
    private var actionSheetDialog: ActionSheetDialog? = null
    private fun setCameraImage(index: Int) {
        val image = ImageView(context)
        image.setImageResource(R.mipmap.field_add_photo)

        val itemSize = ((DeviceHelper.getWidth(context) - 60) / 5).toFloat()
        val x = (itemSize + 10) * (index % 5)
        val y = (itemSize + 10) * (index / 5)
        val rp =
            RelativeLayout.LayoutParams(getPxi(itemSize).toInt(), getPxi(itemSize).toInt())
        rp.leftMargin = getPxi(x)
        rp.topMargin = getPxi(y)
        contentLayout?.addView(image, rp)

        image.setOnClickListener {
            if (byCamera) {
                photographHandle?.invoke()
            } else {
                showActionSheetDialog()
            }
        }
    }

    private fun showActionSheetDialog() {
        if (actionSheetDialog == null) {
            actionSheetDialog = ActionSheetDialog(activity)
            actionSheetDialog?.addAction(LanguagesHelper.sheetCamera) {
                photographHandle?.invoke()
            }
            actionSheetDialog?.addAction(LanguagesHelper.sheetPhotoLibrary) {
                // The remaining count is computed when the action runs, so it reflects the list
                // size at that moment.
                selectPhoneHandle?.invoke((maxNum - fileList.size))
            }

            actionSheetDialog?.addAction("视频") {
                selectVoideHandle?.invoke((maxNum - fileList.size))
            }
        }
        actionSheetDialog?.show()
    }

    private fun getPxi(dpValue: Float): Int {
        // Converts a dp value to pixels for layout params and margins.
        return DeviceHelper.getPixel(context, dpValue)

    }
}
