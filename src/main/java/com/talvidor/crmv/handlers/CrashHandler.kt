/*
 * Records crashes and main-thread hangs to a dated log file. Constructing it installs the instance
 * as the default uncaught-exception handler and keeps the handler it replaces; it also implements
 * ANRWatchDog's listener callback. Both uncaughtException and onAppNotResponding append an entry
 * to the same file: a timestamp, app and device details from dumpPhoneInfo, then the stack trace.
 * They do so only when external storage is mounted and both storage permissions are granted. After
 * a crash is logged, control passes to the previous handler, or the process is killed if there was
 * none.
 */
package com.talvidor.crmv.handlers

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.Environment
import android.os.Process
import android.support.v4.content.PermissionChecker
import android.util.Log
import com.github.anrwatchdog.ANRError
import com.github.anrwatchdog.ANRWatchDog
import com.talvidor.crmv.extents.toStringOfDefaultPattern
import com.talvidor.crmv.extents.toStringOfYMDPattern
import java.io.BufferedWriter
import java.io.File
import java.io.FileWriter
import java.io.IOException
import java.io.PrintWriter
import java.util.Date

/**
 * UncaughtException处理类,当程序发生Uncaught异常的时候,将当前错误日志保存到sd卡.
 * 以供分析用
 * ANRWatchDog 用于扑捉主线程 ANR操作
 */
class CrashHandler(context: Context, logPath: File) : Thread.UncaughtExceptionHandler, ANRWatchDog.ANRListener {
    /**
     * The property initializer runs before init replaces the default, so this holds the handler
     * that was active before, not this instance, and it may be null.
     */
    private val mDefaultCrashHandler = Thread.getDefaultUncaughtExceptionHandler()
    private val mContext: Context
    private val mLogPath: File

    init {
        //将当前实例设为系统默认的异常处理器
        Thread.setDefaultUncaughtExceptionHandler(this)
        mContext = context

        //创建目录
        if (!logPath.exists()) {
            logPath.mkdirs()
        }

        //创建 log 文件
        mLogPath = File(logPath, "crash_${Date().toStringOfYMDPattern()}.log")
    }


    /**
     * 这个是最关键的函数,当程序中有未被捕获的异常,系统将会自动调用#uncaughtException方法
     * thread为出现未捕获异常的线程,ex为未捕获的异常,有了ex我们就可以得到异常信息
     */
    override fun uncaughtException(thread: Thread, ex: Throwable) {
        try {
            // 导出异常信息到SD卡中
            dumpExceptionToSDCard(ex)

            // 这里可以上传异常信息到服务器，便于开发人员分析日志从而解决bug
            uploadExceptionToServer()
        } catch (e: IOException) {
            e.printStackTrace()
        }

        // 打印出当前调用栈信息
        ex.printStackTrace()

        // Passing on to the earlier handler lets its own handling still run; with none, the
        // process ends itself instead of running on after an uncaught exception.
        if (mDefaultCrashHandler != null) {
            mDefaultCrashHandler.uncaughtException(thread, ex)
        } else {
            //如果系统提供了默认的异常处理器,则交给系统去结束程序,否则就由我们自己结束
            Process.killProcess(Process.myPid())
        }
    }

    override fun onAppNotResponding(error: ANRError?) {
        // A null error writes nothing.
        error ?: return

        // 将异常及系统信息写日志
        dumpANRToSDCard(error)

        error.printStackTrace()
    }

    /**
     * 将捕获的导致崩溃的错误信息保存到本地
     */
    private fun dumpExceptionToSDCard(ex: Throwable) {
        //如果SD卡不存在,或读写权限都没有,则返回
        if (Environment.getExternalStorageState() != Environment.MEDIA_MOUNTED) {
            return
        }

        //检查读写权限,如果没有,"记录"也记录不了
        if (!checkReadAndWriteStoragePermission()) {
            return
        }

        try {
            // Opened in append mode, so several crashes or ANRs on the same day collect in one
            // file, separated by the blank lines written below.
            val pw = PrintWriter(BufferedWriter(FileWriter(mLogPath, true)))
            //写入当前时间
            pw.println(Date().toStringOfDefaultPattern())

            //写入系统信息
            dumpPhoneInfo(pw)

            pw.println("Uncaught Exception:")
            ex.printStackTrace(pw)
            pw.println()
            pw.println()
            pw.println()
            pw.close()
        } catch (e: Exception) {
            Log.e("CrashHandler", "dump crash info failed")
        }
    }

    /**
     * 保存 ANR 日志信息到本地
     */
    private fun dumpANRToSDCard(error: ANRError) {
        //如果SD卡不存在,或读写权限都没有,则返回
        if (Environment.getExternalStorageState() != Environment.MEDIA_MOUNTED) {
            return
        }

        //检查读写权限,如果没有,"记录"也记录不了
        if (!checkReadAndWriteStoragePermission()) {
            return
        }

        try {
            val pw = PrintWriter(BufferedWriter(FileWriter(mLogPath, true)))
            //写入当前时间
            pw.println(Date().toStringOfDefaultPattern())

            //写入系统信息
            dumpPhoneInfo(pw)

            pw.println("ANR:")
            error.printStackTrace(pw)
            pw.println()
            pw.println()
            pw.println()
            pw.close()
        } catch (e: Exception) {
            Log.e("AnrHandler", "dump anr info failed")
        }
    }

    private fun dumpPhoneInfo(pw: PrintWriter) {
        //写入app当前版本信息
        val packageInfo = mContext.packageManager.getPackageInfo(mContext.packageName, PackageManager.GET_ACTIVITIES)
        pw.print("App Version: ")
        pw.print(packageInfo.versionName)
        pw.print('_')
        pw.println(packageInfo.versionCode)

        //写入android系统版本信息
        pw.print("OS Version: ")
        pw.print(Build.VERSION.RELEASE)
        pw.print("_")
        pw.println(Build.VERSION.SDK_INT)

        //写入厂商信息
        pw.print("Vendor: ")
        pw.println(Build.MANUFACTURER)

        //写入手机型号
        pw.print("Model: ")
        pw.println(Build.MODEL)

        //写入CPU架构
        pw.print("CPU ABI: ")
        pw.println(Build.CPU_ABI)
    }

    private fun checkReadAndWriteStoragePermission(): Boolean {
        // Both read and write must be granted; the first one missing returns false, and the caller
        // skips logging.
        val readPer = PermissionChecker.checkSelfPermission(mContext, Manifest.permission.READ_EXTERNAL_STORAGE)
        if (readPer != PackageManager.PERMISSION_GRANTED) {
            return false
        }
        val writePer = PermissionChecker.checkSelfPermission(mContext, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        if (writePer != PackageManager.PERMISSION_GRANTED) {
            return false
        }
        return true
    }

    private fun uploadExceptionToServer() {
        // 这里可以上传异常信息到服务器，便于开发人员分析日志从而解决bug
    }
}
