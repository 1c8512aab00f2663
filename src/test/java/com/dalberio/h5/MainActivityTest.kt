/*
 * Robolectric tests take MainActivity through setup and check the WebView it builds: the page URL,
 * the NativeBridge interface and settings, teardown, long-press coordinates, and how the download
 * listener routes data URLs, blob URLs and other URLs. Saves are observed through the shadow
 * content resolver, whose recorded insert statements and a registered output stream capture the
 * file name, MIME type and bytes.
 */
package com.dalberio.h5

import android.app.DownloadManager
import android.content.Context
import android.os.Looper
import android.os.SystemClock
import android.provider.MediaStore
import android.view.MotionEvent
import android.webkit.WebSettings
import com.dalberio.h5.js.GameJsInterface
import com.dalberio.h5.webview.GameWebView
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import java.io.ByteArrayOutputStream
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    /**
     * Each test gets a fresh activity, taken through create, start and resume by setup.
     */
    private val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    private val activity = controller.get()
    /**
     * setContentView made the GameWebView the only child of the content frame.
     */
    private val webView = activity.findViewById<android.view.ViewGroup>(android.R.id.content)!!.getChildAt(0) as GameWebView
    private val saved = ByteArrayOutputStream()

    init {
        // Captures the bytes written to the first inserted Downloads row, whose URI is expected to
        // end in id 1.
        shadowOf(activity.contentResolver).registerOutputStream(
            MediaStore.Downloads.EXTERNAL_CONTENT_URI.buildUpon().appendPath("1").build(), saved)
    }

    /**
     * Calls the listener the WebView registered, with a fixed user agent and a content length of
     * zero.
     */
    private fun download(url: String, mime: String) =
        shadowOf(webView).downloadListener.onDownloadStart(url, "TestUA", "", mime, 0)

    private fun savedName(): String {
        // single() fails the test if a save inserted zero rows or several, and every save is also
        // checked for the Download relative path.
        val values = shadowOf(activity.contentResolver).insertStatements.single().contentValues
        assertEquals("Download", values.getAsString(MediaStore.Downloads.RELATIVE_PATH))
        return values.getAsString(MediaStore.Downloads.DISPLAY_NAME) + "|" + values.getAsString(MediaStore.Downloads.MIME_TYPE)
    }

    @Test
    fun startLoadsGamePageWithBridge() {
        assertEquals("file:///android_asset/index.html", shadowOf(webView).lastLoadedUrl)
        assertTrue(shadowOf(webView).getJavascriptInterface("NativeBridge") is GameJsInterface)
        assertTrue(webView.settings.userAgentString.endsWith(" DalbeRioH5/1.0"))
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, webView.settings.mixedContentMode)
        assertFalse(webView.settings.allowUniversalAccessFromFileURLs)
        assertEquals("DalbeRio H5", activity.getString(R.string.app_name))
    }

    @Test
    fun closingDestroysWebView() {
        // Driving the lifecycle to destroy must reach destroyWebView in onDestroy.
        controller.pause().stop().destroy()
        assertTrue(shadowOf(webView).wasDestroyCalled())
    }

    @Test
    @Config(qualifiers = "xhdpi")
    fun longPressSendsContextMenuAtCssPixels() {
        val now = SystemClock.uptimeMillis()
        // At xhdpi the density is 2, so a touch at 300,160 px should be reported as 150,80 CSS
        // pixels once the long-press delay passes within the two idle seconds.
        webView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 300f, 160f, 0))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        val js = shadowOf(webView).lastEvaluatedJavascript
        assertTrue(js, js.contains("var x = 150.0;") && js.contains("var y = 80.0;") && js.contains("'contextmenu'"))
    }

    @Test
    fun dataUrlSavesDecodedBackup() {
        // For a Base64 data URL, the expected name has eight digits, an underscore and six digits
        // after the prefix, plus a json extension matching the MIME type.
        download("data:application/json;base64,eyJsdiI6OX0=", "application/json")
        assertTrue(savedName().matches(Regex("DalbeRio_Extension_Backup_\\d{8}_\\d{6}\\.json\\|application/json")))
        assertEquals("{\"lv\":9}", saved.toString("UTF-8"))
    }

    @Test
    fun urlEncodedDataUrlSavesTextAndNoCommaSavesNothing() {
        // A URL without a comma inserts nothing. A payload after a comma with no base64 marker is
        // percent-decoded to text and saved under a txt name.
        download("data:text/plain", "text/plain")
        assertTrue(shadowOf(activity.contentResolver).insertStatements.isEmpty())
        download("data:text/plain,%E5%AD%98%E6%A1%A3%201", "text/plain")
        assertTrue(savedName().matches(Regex("DalbeRio_Extension_Backup_.*\\.txt\\|text/plain")))
        assertEquals("存档 1", saved.toString("UTF-8"))
    }

    @Test
    fun blobUrlIsReadBackThroughBridge() {
        // A blob URL cannot be read natively, so the WebView should run script that passes the
        // quoted URL, the MIME type and a generated name back to NativeBridge; the test then plays
        // the page's reply itself.
        download("blob:file:///a1b2", "application/json")
        val js = shadowOf(webView).lastEvaluatedJavascript
        assertTrue(js, js.contains("(${JSONObject.quote("blob:file:///a1b2")}, ${JSONObject.quote("application/json")}, \"DalbeRio_Blob_Backup_"))
        val bridge = shadowOf(webView).getJavascriptInterface("NativeBridge") as GameJsInterface
        bridge.downloadBlob("data:application/json;base64,eyJsdiI6OX0=", "DalbeRio_Blob_Backup_1.json", "application/json")
        // downloadBlob only posts the save, so the main looper is drained before the checks.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("DalbeRio_Blob_Backup_1.json|application/json", savedName())
        assertEquals("{\"lv\":9}", saved.toString("UTF-8"))
    }

    @Test
    fun badBlobDataShowsFailureToast() {
        val bridge = shadowOf(webView).getJavascriptInterface("NativeBridge") as GameJsInterface
        // A single Base64 character cannot be decoded, so the exception is caught before any
        // insert and reported in a toast.
        bridge.downloadBlob("data:application/json;base64,A", "b.json", "application/json")
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("保存备份失败"))
        assertTrue(shadowOf(activity.contentResolver).insertStatements.isEmpty())
    }

    @Test
    fun otherUrlGoesToDownloadManager() {
        // Other URLs go to DownloadManager with the listener's user agent and a fixed title, and
        // the URL's last path segment becomes the file name.
        download("https://cdn.test/game/res/pack.zip", "application/zip")
        val dm = activity.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
        val request = shadowOf(shadowOf(dm).getRequest(0))
        assertEquals("application/zip", request.mimeType)
        assertTrue(request.requestHeaders.any { it.first == "User-Agent" && it.second == "TestUA" })
        assertEquals("正在下载游戏资源", request.title)
        assertEquals("pack.zip", request.destination.lastPathSegment)
    }
}
