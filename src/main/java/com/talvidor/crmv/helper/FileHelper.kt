/*
 * Helpers for picking, compressing, watermarking, uploading, opening and saving image and office
 * files. uploadFiles sends each local file through HttpRequestHelper and collects the server's
 * replies. Images are first shrunk by compressImage, which writes a temporary copy. The two
 * drawTextToImage overloads and getTimeWatermarkImage stamp text onto a mutable copy of a decoded
 * bitmap and save it through ExternalStorageHelper. They delete the source file only after a save
 * returns a path. The remaining methods hand files to other apps or to MediaStore.
 */
package com.talvidor.crmv.helper

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import android.support.v4.content.FileProvider
import android.text.Layout
import android.text.StaticLayout
import android.text.TextPaint
import com.talvidor.crmv.extents.parseBoolean
import com.talvidor.crmv.extents.parseString
import com.talvidor.crmv.extents.putAnyOfCrude
import com.talvidor.crmv.extents.toStringOfDefaultPattern
import org.json.JSONObject
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.util.Date
import kotlin.math.roundToInt

object FileHelper {

    /**
     * Calls response once, after every entry has been handled, using a countdown that starts at
     * files.size. Entries that already carry "id" pass through unchanged. Entries whose file is
     * missing, or whose upload fails, are dropped. If every entry is skipped this way, response
     * runs synchronously inside the loop. Otherwise it runs from the last upload callback to
     * finish. Uploaded entries are therefore added in completion order, not input order.
     */
    fun uploadFiles(context: Context, files: List<JSONObject>, response: (List<JSONObject>) -> Unit) {
        if (files.isEmpty())
            return response(emptyList())

        val newFiles = ArrayList<JSONObject>()

        var count = files.size
        for ((i, file) in files.withIndex()) {
            if (file.has("id")) {
                newFiles.add(file)
                if (--count == 0) response(newFiles)
                continue
            }

            var filepath = file.parseString("localPath")

            // The result is in whole megabytes, rounded down by integer division.
            val size = File(filepath).length() / 1024 / 1024
            if (filepath.endsWith(".png") || filepath.endsWith(".jpg") || filepath.endsWith("jpeg")) {
                // compressImage returns "" on failure, which the check below treats as a missing
                // file.
                filepath = compressImage(context, filepath)
            }

            if (filepath.isNullOrEmpty() || !File(filepath).exists()) {
                if (--count == 0) response(newFiles)
                continue
            }

            HttpRequestHelper.xHttpUploadFile(UrlHelper.getUploadFileUrl(), filepath) { success, result ->
                if (success && result.parseBoolean("success")) {
                    val newFile = JSONObject()
                    // The new id joins the account id, the current time in milliseconds and the
                    // loop index. The index keeps ids apart when several uploads finish within the
                    // same millisecond.
                    newFile.putAnyOfCrude("id", "${LoginHelper.accountModel.id}-${Date().time}-$i")
                    newFile.putAnyOfCrude("name", result.parseString("serverFile"))
                    newFile.putAnyOfCrude("orgName", result.parseString("orgName"))
                    newFiles.add(newFile)
                }

                if (--count == 0) response(newFiles)
            }
        }
    }

    /**
     * Returns the path of a temporary JPEG-encoded copy, or "" if the source is empty, missing or
     * cannot be decoded. First it downsamples by the ratio of image width to screen width. Then it
     * lowers JPEG quality until the data fits in 100 KB.
     */
    fun compressImage(context: Context, srcPath: String): String {
        if (srcPath.isEmpty())
            return ""

        val file = File(srcPath)
        if (!file.exists())
            return ""

        val newOpts = BitmapFactory.Options()
        newOpts.inJustDecodeBounds = true //获取原始宽高
        var bitmap = BitmapFactory.decodeFile(srcPath, newOpts) //此时返回的bitmap为null

        val w = newOpts.outWidth
        val h = newOpts.outHeight
        //缩放比,由于是固定比例缩放，只用高或者宽其中一个数据进行计算即可
        val ww = DeviceHelper.getWidthPixels(context)
        // Integer division: a 4000 px wide photo on a 1080 px screen gives 3. An image narrower
        // than the screen gives 0.
        val be = (w / ww)
        //inSampleSize这个值只能是2的倍数,设置2,宽和高都变成原来的一半,你为3宽和高时设置为原来的   并且不是整数倍,那么会四舍五入
        newOpts.inSampleSize = be

        newOpts.inJustDecodeBounds = false //重新读入图片，注意此时已经把options.inJustDecodeBounds 设回false了
        newOpts.inPreferredConfig = Bitmap.Config.RGB_565
        bitmap = BitmapFactory.decodeFile(srcPath, newOpts) ?: return ""

        //压缩好比例大小后再进行质量压缩,算法必须是Bitmap.CompressFormat.JPEG
        val maxSize = 100
        var x = 80
        var cant = 0
        val baos = ByteArrayOutputStream()
        // The first encode at quality 80 is kept as-is if it already fits.
        bitmap.compress(Bitmap.CompressFormat.JPEG, x, baos)
        var ln = baos.toByteArray().size

        // Integer division, so a 1000x3500 image gives 3 and skips the quality loop entirely. Very
        // tall images keep the quality-80 encoding whatever its size.
        if (h / w < 3) {
            while (ln > maxSize * 1024) {
                // Starting from 80, quality goes 64, 51, 41, 33, 26, 21, 17, 14, 11, 9, 7. The
                // cant > 10 check stops the loop after those 11 passes.
                x = (x * 0.8).roundToInt()
                baos.reset()
                bitmap.compress(Bitmap.CompressFormat.JPEG, x, baos)
                ln = baos.toByteArray().size
                cant++
                if (x == 0 || cant > 10)
                    break
            }
        }

        val isBm = ByteArrayInputStream(baos.toByteArray())
        // The compressed bytes are decoded back into a bitmap because saveTempImage takes a
        // Bitmap, not bytes.
        bitmap = BitmapFactory.decodeStream(isBm, null, null)
        baos.close()
        if (bitmap == null)
            return ""

        return InternalStorageHelper.saveTempImage(context, file.name, bitmap) ?: ""
    }

    @Throws(IOException::class)
    fun getCompressBitmap(context: Context, srcPath: String): ByteArray? {
        if (srcPath.isEmpty()) {
            return null
        }

        val file = File(srcPath)
        if (!file.exists()) {
            return null
        }
        val newOpts = BitmapFactory.Options()
        newOpts.inJustDecodeBounds = true //获取原始宽高

        BitmapFactory.decodeFile(srcPath, newOpts) //此时返回的bitmap为null

        //inSampleSize这个值只能是2的倍数,设置2,宽和高都变成原来的一半,你为3宽和高时设置为原来的   并且不是整数倍,那么会四舍五入
        val ww = DeviceHelper.getWidthPixels(context)
        val be = (newOpts.outWidth / ww).toInt()
        newOpts.inSampleSize = be

        newOpts.inJustDecodeBounds = false //重新读入图片，注意此时已经把options.inJustDecodeBounds 设回false了

        newOpts.inPreferredConfig = Bitmap.Config.RGB_565
        val bitmap = BitmapFactory.decodeFile(srcPath, newOpts)

        //压缩好比例大小后再进行质量压缩,算法必须是Bitmap.CompressFormat.JPEG
        val maxSize = 200
        var x = 80
        val baos = ByteArrayOutputStream()
        bitmap.compress(Bitmap.CompressFormat.JPEG, x, baos)
        var ln = baos.toByteArray().size

        // Unlike compressImage, this loop has no pass limit and no aspect check. It keeps lowering
        // quality until the JPEG fits in 200 KB or quality reaches 0.
        while (ln > maxSize * 1024 && x > 0) {
            // minOf forces at least a one-step drop. Without it, rounding would hold quality at 2
            // or 1 forever (2 * 0.8 rounds back to 2), and the loop would never end.
            x = minOf(x - 1, (x * 0.8).roundToInt())
            baos.reset()
            bitmap.compress(Bitmap.CompressFormat.JPEG, x, baos)
            ln = baos.toByteArray().size
        }

        val isBm = ByteArrayInputStream(baos.toByteArray())
        BitmapFactory.decodeStream(isBm)
        baos.close()

        return baos.toByteArray()
    }

    /**
     * Stamps the current date-time in white at the bottom-right corner and saves the result as a
     * new photo. The source file is deleted only if that save returns a path. Returns the new
     * path, or "" on failure.
     */
    fun getTimeWatermarkImage(context: Context, srcFile: File): String {
        if (!srcFile.exists())
            return ""

        var bitmap = BitmapFactory.decodeFile(srcFile.absolutePath) ?: return ""

        //底部水印文字
        val dateTime = Date().toStringOfDefaultPattern()

        var bitmapTextSize = 100f
        val paintText = Paint(Paint.ANTI_ALIAS_FLAG)
        paintText.textSize = bitmapTextSize
        var bounds = Rect()
        paintText.getTextBounds(dateTime, 0, dateTime.length, bounds)

        //尺寸计算
        var j = 0
        // Scales the text until its width is between 30% and 50% of the image width. Each step
        // adds or removes 20% of the current size, truncated. For example, 100 becomes 120, then
        // 144. The loop runs at most 6 times, so very large or very small images may end outside
        // that band.
        while (bounds.width() < bitmap.width * 0.3 || bounds.width() > bitmap.width * 0.5) {
            if(bounds.width() < bitmap.width * 0.3) {
                bitmapTextSize += (bitmapTextSize * 0.2f).toInt()
            }else if(bounds.width() > bitmap.width * 0.5) {
                bitmapTextSize -= (bitmapTextSize * 0.2f).toInt()
            }

            paintText.textSize = bitmapTextSize
            paintText.getTextBounds(dateTime, 0, dateTime.length, bounds)
            j++
            if(j > 5){
                break
            }
        }

        bitmap = drawTextToImage(
            bitmap,
            dateTime,
            Color.WHITE,
            bitmapTextSize,
            bitmap.width - bounds.width() - 10,
            bitmap.height - bounds.height() - 10
        )

        val savePath = ExternalStorageHelper.createPhotoPath(context)
        val path = ExternalStorageHelper.saveImage(savePath, bitmap)
        if (!path.isNullOrEmpty())
            srcFile.delete()

        return path ?: ""
    }

    /**
     * Flattens the image onto an opaque white background and overwrites the same file. Nothing
     * happens if the file cannot be decoded.
     */
    fun drawWhiteBgToImage(srcFile: File) {
        val src = BitmapFactory.decodeFile(srcFile.absolutePath)
        src?.let{
            // 在白色底的新画布上重绘原图
            val newBitmap = Bitmap.createBitmap(it.width, it.height, Bitmap.Config.ARGB_8888)
            val matrix = Canvas(newBitmap)
            matrix.drawColor(Color.WHITE)
            matrix.drawBitmap(it, 0f, 0f, null)
            ExternalStorageHelper.saveImage(srcFile, newBitmap)
        }
    }

    /**
     * Draws time, address and name at the lower left and saves the result as a new photo. The
     * source is deleted only when saving succeeds. Sizes scale with image height. At 3000 px,
     * textHeight is 100 and the time and address text size is 80. The time baseline then sits at
     * 3000 - 100 - 80 = 2820. Returns "" if decoding or saving fails.
     */
    fun drawTextToImage(context: Context, srcFile: File, name: String, address: String, time: String, textColor: Int): String {
        val src = BitmapFactory.decodeFile(srcFile.absolutePath)
        src?.let{
            // Decoded bitmaps can be immutable, and a Canvas needs a mutable bitmap, so drawing
            // happens on a copy.
            val mBitmap = it.copy(it.config ?: Bitmap.Config.ARGB_8888, true)
            val canvas = Canvas(mBitmap)

            val width = it.width
            val height = it.height
            val textHeight: Float
            val textMargin = 40f
            var textSize: Float
            val margin = 20
            val baseBottom: Int = 100

            textHeight = height / 30f
            textSize = textHeight - margin

            //时间
            val timePaint = Paint(Paint.ANTI_ALIAS_FLAG)
            timePaint.color = textColor
            timePaint.textSize = textSize.toFloat()
            timePaint.isDither = true
            timePaint.isFilterBitmap = true
            canvas.drawText(time, textMargin, height.toFloat() - baseBottom.toFloat() - textSize.toFloat(), timePaint)

            val timeTextBound = Rect()
            timePaint.getTextBounds(time, 0, time.length, timeTextBound)

            // Distance from the bottom edge to the top of the time line, plus a margin. The
            // address block is stacked above this.
            val addressTop: Int = baseBottom + timeTextBound.height() + margin

            //地址
            val paintText = TextPaint()
            paintText.color = textColor
            paintText.textSize = textSize.toFloat()

            // StaticLayout wraps the address across several lines at width/2 + 400 px. Its height
            // then sets where the name goes.
            val textLayout = StaticLayout(address, paintText, width/2 + 400, Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, true)
            var nameTop = height.toFloat() - addressTop.toFloat() - textLayout.height - margin.toFloat()

            if (address.isNotEmpty()) {
                canvas.translate(textMargin, nameTop - 120)
                textLayout.draw(canvas)
                canvas.translate(-textMargin, -nameTop)
            } else {
                // With no address, the name is placed a fixed 80 px above the time block instead.
                nameTop = height.toFloat() - addressTop.toFloat() - 80f
            }

            //人名
            val generalTextPaint = Paint(Paint.ANTI_ALIAS_FLAG)
            generalTextPaint.color = textColor
            // The name uses the full textHeight, so it is drawn larger than the time and address.
            generalTextPaint.textSize = textHeight.toFloat()
            generalTextPaint.isDither = true
            generalTextPaint.isFilterBitmap = true

            val addrTextBound = Rect()
            generalTextPaint.getTextBounds(name, 0, name.length, addrTextBound)
            canvas.drawText(name, textMargin, nameTop - addrTextBound.height() - margin + 60, generalTextPaint)

            val savePath = ExternalStorageHelper.createPhotoPath(context)
            val path = ExternalStorageHelper.saveImage(savePath, mBitmap!!)
            if (!path.isNullOrEmpty())
                srcFile.delete()

            return path ?: ""
        }

        return ""
    }

    /**
     * Returns a new mutable copy with the text drawn at the given baseline origin. The input
     * bitmap is left untouched. A null config falls back to ARGB_8888.
     */
    private fun drawTextToImage(bitmap: Bitmap, text: String, textColor: Int,
                                textSize: Float, textOriginX: Int, textOriginY: Int): Bitmap {
        val paint = Paint(Paint.ANTI_ALIAS_FLAG)
        paint.color = textColor
        paint.textSize = textSize
        paint.isDither = true
        paint.isFilterBitmap = true

        val mBitmap = bitmap.copy(bitmap.config ?: Bitmap.Config.ARGB_8888, true)
        val extraCanvas = Canvas(mBitmap)
        extraCanvas.drawText(text, textOriginX.toFloat(), textOriginY.toFloat(), paint)

        return mBitmap
    }

    /**
     * Returns true only if an activity was started. The extension match is case-sensitive, so
     * "REPORT.PDF" is rejected. A path with no dot compares the whole path and also returns false.
     */
    fun openOfficeFile(context: Context, file: File): Boolean {
        if (!file.exists())
            return false

        val type: String
        type = when(file.absolutePath.split(".").last()) {
            "doc" -> "application/msword"
            "docx" -> "application/vnd.openxmlformats-officedocument.wordprocessingml.document"
            "ppt" -> "application/vnd.ms-powerpoint"
            "pptx" -> "application/vnd.openxmlformats-officedocument.presentationml.presentation"
            "xls" -> "application/vnd.ms-excel"
            "xlsx" -> "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet"

            "pdf" -> "application/pdf"

            else -> ""
        }.takeIf { it.isNotEmpty() } ?: return false

        //直接打开
        val openFileIntent = Intent(Intent.ACTION_VIEW)
        // NEW_TASK is needed because the context passed in may not be an Activity.
        openFileIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
        {
            val uri = FileProvider.getUriForFile(context, "com.talvidor.crmv.fileprovider", file)
            openFileIntent.setDataAndType(uri, type)
            openFileIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            openFileIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
        }
        else
            openFileIntent.setDataAndType(Uri.fromFile(file), type)

        try {
            context.startActivity(openFileIntent)
        } catch (e: ActivityNotFoundException) {
            return false
        }
        return true
    }

    fun saveToAlbum(context: Context, bitmap: Bitmap, picName: String): Boolean {
        // insertImage returns the new content URI as a string, or null when the insert fails.
        val saved = MediaStore.Images.Media.insertImage(context.contentResolver, bitmap, picName, null)

        return !saved.isNullOrEmpty()
    }

    /**
     * Takes the text after the last ':' of the URI path as the MediaStore image _ID. For example,
     * "/document/image:1234" gives "1234". It then looks up that row's DATA column. Returns null
     * if the URI has no path, the query returns no cursor, or no row matches.
     */
    fun getFilePathOfAlbum(context: Context, fileUri: Uri): String? {
        var path = fileUri.path ?: return null
        val lStrId = path.split(":").last()
        var cur = context.contentResolver.query(
            MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
            arrayOf(MediaStore.Images.Media.DATA),
            MediaStore.Images.Media._ID + "=?",
            arrayOf(lStrId), null) ?: return null

        if (!cur.moveToFirst()) {
            cur.close()
            return null
        }
        val imageLongPath = cur.getString(cur.getColumnIndex(MediaStore.Images.ImageColumns.DATA))
        cur.close()

        return imageLongPath
    }
}
