/*
 * Builds intents for taking a photo or picking images, and turns a picked Uri into a local file
 * path. The go* methods only return intents; the caller launches them and handles the result.
 * Afterwards saveImage copies the returned content into a new file from
 * ExternalStorageHelper.createPhotoPath, while getPath only looks up an existing path without
 * copying.
 */
package com.talvidor.crmv.helper

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import android.support.v4.content.FileProvider
import java.io.File

/**
 * 拍照、相册选图以及把选中的内容 Uri 复制为本地文件
 */
object PhotoHelper {

    /**
     * Must match the authority declared for the app's FileProvider, or getUriForFile fails.
     */
    private const val authority = "com.talvidor.crmv.fileprovider"

    /**
     * 拍照：照片写入 imagePath（经 FileProvider 共享给相机）
     */
    fun goCamera(activity: Activity?, imagePath: File?): Intent? {
        if (activity == null || imagePath == null) return null
        val uri = FileProvider.getUriForFile(activity, authority, imagePath)
        val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        intent.putExtra(MediaStore.EXTRA_OUTPUT, uri)
        // The grant flags let the camera app write to, and read, the content Uri for this request.
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION or Intent.FLAG_GRANT_READ_URI_PERMISSION)
        return intent
    }

    /**
     * 相册选一张图片，结果为 Uri
     */
    fun goAlbum(activity: Activity?): Intent? {
        activity ?: return null
        val intent = Intent(Intent.ACTION_GET_CONTENT)
        intent.type = "image/*"
        return intent
    }

    /**
     * 多选：Android Q 起为单张的 goAlbum；更早的系统需要多选图库（ImagePicker 的网格页），
     * 它不在本构建中，返回 null。
     */
    fun goAlbumOfMany(activity: Activity, limit: Int): Intent? {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) goAlbum(activity) else null
    }

    /**
     * 把内容 Uri 复制到新的照片文件，返回其路径；失败返回 null
     */
    fun saveImage(activity: Context?, uri: Uri?): String? {
        if (activity == null || uri == null) return null
        // Any exception during file creation, opening or copying is printed and gives null, as
        // does a null input stream.
        return try {
            val file = ExternalStorageHelper.createPhotoPath(activity)
            val input = activity.contentResolver.openInputStream(uri) ?: return null
            // use closes both streams whether the copy finishes or throws.
            input.use { ins -> file.outputStream().use { ins.copyTo(it) } }
            file.absolutePath
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }

    /**
     * Uri 对应的文件路径：file Uri 直接取路径，content Uri 查询媒体库的 DATA 列
     */
    fun getPath(context: Context, uri: Uri): String? {
        // The scheme test ignores case, so FILE and file both return the Uri's path directly.
        if ("file".equals(uri.scheme, true)) return uri.path
        return try {
            // A null cursor, or a cursor with no first row, gives null; a missing DATA column
            // throws in getColumnIndexOrThrow and is caught below.
            context.contentResolver.query(uri, arrayOf(MediaStore.MediaColumns.DATA), null, null, null)?.use {
                if (it.moveToFirst()) it.getString(it.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA)) else null
            }
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }
}
