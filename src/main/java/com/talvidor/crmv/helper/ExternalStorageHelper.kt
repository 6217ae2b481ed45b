package com.talvidor.crmv.helper

import android.content.Context
import android.graphics.Bitmap
import android.os.Environment
import com.talvidor.crmv.WbwyApp
import java.io.File
import java.io.FileOutputStream

/**
 * 应用外部存储目录（getExternalFilesDir，不可用时退到 filesDir）下的照片、视频与打印模板文件
 */
object ExternalStorageHelper {

    private const val printModelDir = "printModel"

    private fun getDir(context: Context, type: String): File {
        val dir = context.getExternalFilesDir(type) ?: File(context.filesDir, type)
        if (!dir.exists()) dir.mkdirs()
        return dir
    }

    private fun getPictureDir(context: Context?) = getDir(context ?: WbwyApp.getInstance(), Environment.DIRECTORY_PICTURES)

    /**
     * 新的拍照文件（图片缓存目录下，以时间命名）
     */
    fun createPhotoPath(context: Context?): File {
        return File(getPictureDir(context), "IMG_${System.currentTimeMillis()}.jpg")
    }

    /**
     * 新的视频文件
     */
    fun createVoidePath(context: Context): File {
        return File(getDir(context, Environment.DIRECTORY_MOVIES), "VID_${System.currentTimeMillis()}.mp4")
    }

    /**
     * 打印模板下载文件（按文件名，同名即同一文件）
     */
    fun createPrintModelFilePath(context: Context, name: String): File {
        return File(getDir(context, printModelDir), name)
    }

    /**
     * 以 JPEG 保存图片，成功返回路径，失败返回 null
     */
    fun saveImage(file: File, bitmap: Bitmap): String? {
        return try {
            FileOutputStream(file).use { bitmap.compress(Bitmap.CompressFormat.JPEG, 100, it) }
            file.absolutePath
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }

    fun saveFile(file: File, data: ByteArray): Boolean {
        return try {
            file.writeBytes(data)
            true
        } catch (e: Exception) {
            e.printStackTrace()
            false
        }
    }

    fun readFile(file: File): ByteArray? {
        return try {
            file.readBytes()
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }

    fun getFileSize(path: String): Long {
        return File(path).length()
    }

    fun deleteFile(file: File) {
        file.delete()
    }

    /**
     * 图片缓存目录中文件的总字节数
     */
    fun getPictureCacheSize(context: Context): Long {
        return getPictureDir(context).listFiles()?.sumOf { it.length() } ?: 0L
    }

    fun clearPictureCache(context: Context) {
        getPictureDir(context).listFiles()?.forEach { it.delete() }
    }
}
