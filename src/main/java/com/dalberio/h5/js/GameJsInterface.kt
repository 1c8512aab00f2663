/*
 * Receives backups from page JavaScript: downloadBlob takes a data URL, decodes the part after the
 * first comma as Base64 and hands the bytes to FileUtil, reporting any failure in a long toast.
 */
package com.dalberio.h5.js

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Base64
import android.webkit.JavascriptInterface
import android.widget.Toast
import com.dalberio.h5.util.FileUtil

/**
 * JS Bridge：页面通过 window.NativeBridge 调用
 */
class GameJsInterface(private val context: Context) {

    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * 保存 Blob 转换得到的 Data URL (data:<mime>;base64,<data>)
     * WebView 在后台线程调用，保存与提示切回主线程
     */
    @JavascriptInterface
    fun downloadBlob(dataUrl: String, fileName: String, mimeType: String) {
        // Bridge calls arrive on a WebView thread, so the decode, save and toasts are posted to
        // the main looper and the call returns before the file is written.
        mainHandler.post {
            try {
                val bytes = Base64.decode(dataUrl.substringAfter(","), Base64.DEFAULT)
                FileUtil.saveToDownloads(context, fileName, mimeType, bytes)
            } catch (e: Exception) {
                Toast.makeText(context, "保存备份失败: ${e.message}", Toast.LENGTH_LONG).show()
            }
        }
    }
}
