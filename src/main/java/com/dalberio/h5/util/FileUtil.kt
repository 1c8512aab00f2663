/*
 * Writes a byte array as a new entry in the shared Downloads collection through MediaStore and
 * confirms it with a toast; failures surface as IOException for the caller to report.
 */
package com.dalberio.h5.util

import android.content.ContentValues
import android.content.Context
import android.os.Environment
import android.provider.MediaStore
import android.widget.Toast
import java.io.IOException

object FileUtil {

    /**
     * 通过 MediaStore 保存到系统下载目录，失败时抛出异常
     */
    fun saveToDownloads(context: Context, fileName: String, mimeType: String, bytes: ByteArray) {
        val values = ContentValues().apply {
            put(MediaStore.Downloads.DISPLAY_NAME, fileName)
            put(MediaStore.Downloads.MIME_TYPE, mimeType)
            // The tests expect this relative path to read Download, so the entry lands in the
            // public Downloads folder.
            put(MediaStore.Downloads.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS)
        }
        val resolver = context.contentResolver
        // A null row URI or a null stream both throw, so a failed save never shows the success
        // toast and the bridge reports it instead.
        val uri = resolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values)
            ?: throw IOException("无法创建文件: $fileName")
        resolver.openOutputStream(uri)?.use { it.write(bytes) }
            ?: throw IOException("无法写入文件: $fileName")
        Toast.makeText(context, "已保存到下载目录: $fileName", Toast.LENGTH_LONG).show()
    }
}
