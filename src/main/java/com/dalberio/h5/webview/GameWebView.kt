/*
 * Wraps a WebView for an H5 game: construction applies settings and cookie policy, makes the view
 * focusable and long-clickable, and installs a download listener. Touches go through a gesture
 * detector before the normal WebView handling, and a long press becomes synthetic right-click
 * events in the page. Downloads are routed by scheme: data URLs are decoded natively and saved
 * through FileUtil, blob URLs are read by page script and returned through
 * NativeBridge.downloadBlob, and other URLs go to DownloadManager. The blob path completes only
 * after setupJsInterface has bound an object exposing downloadBlob.
 */
package com.dalberio.h5.webview

import android.annotation.SuppressLint
import android.app.DownloadManager
import android.content.Context
import android.net.Uri
import android.os.Environment
import android.util.AttributeSet
import android.util.Base64
import android.view.GestureDetector
import android.view.HapticFeedbackConstants
import android.view.MotionEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputConnection
import android.webkit.CookieManager
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.Toast
import com.dalberio.h5.js.GameJsInterface
import com.dalberio.h5.util.FileUtil
import org.json.JSONObject
import java.net.URLDecoder
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * 游戏 WebView 封装
 * 1. WebView 基础设置与 Cookie 配置
 * 2. JS Bridge 接口注入
 * 3. 触摸与长按事件处理
 * 4. 文件下载（支持 Data URL 与 Blob URL 转换）
 */
@SuppressLint("SetJavaScriptEnabled")
class GameWebView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : WebView(context, attrs, defStyleAttr) {

    /**
     * Only long presses are handled, and the detector only sees events forwarded from
     * onTouchEvent.
     */
    private val gestureDetector = GestureDetector(context, object : GestureDetector.SimpleOnGestureListener() {
        override fun onLongPress(e: MotionEvent) {
            // Dividing by density turns view pixels into density-independent units for the
            // script's client coordinates, e.g. a touch at 300 px with density 3.0 gives 100.
            val x = e.x / context.resources.displayMetrics.density
            val y = e.y / context.resources.displayMetrics.density

            // The script clears any inline oncontextmenu on the hit element and sets
            // window.cc._isContextMenuEnable when window.cc exists. It then dispatches one
            // contextmenu event to the element and to window, followed by a right-button
            // mousedown.
            val js = """
                (function() {
                    var x = $x;
                    var y = $y;
                    
                    // 动态清除游戏引擎对该位置元素的拦截
                    var el = document.elementFromPoint(x, y) || document.body;
                    if (el.oncontextmenu) el.oncontextmenu = null;
                    if (window.cc) window.cc._isContextMenuEnable = true;
                    
                    var ev = new MouseEvent('contextmenu', {
                        bubbles: true,
                        cancelable: true,
                        view: window,
                        clientX: x,
                        clientY: y,
                        screenX: x,
                        screenY: y,
                        pageX: x,
                        pageY: y,
                        buttons: 2,
                        which: 3,
                        button: 2
                    });
                    el.dispatchEvent(ev);
                    
                    // 同时尝试派发给 window 和 document，确保某些全局监听器能收到
                    window.dispatchEvent(ev);
                    
                    // 额外触发一个 mousedown 配合某些长按判定库
                    var md = new MouseEvent('mousedown', { bubbles: true, cancelable: true, clientX: x, clientY: y, button: 2, buttons: 2, which: 3 });
                    el.dispatchEvent(md);
                })();
            """.trimIndent()
            // The result is ignored, so haptic feedback fires without waiting for the script.
            evaluateJavascript(js, null)
            performHapticFeedback(HapticFeedbackConstants.LONG_PRESS)
        }
    })

    /**
     * Runs at construction, so every instance gets the same settings, cookie policy and download
     * handling before any page loads.
     */
    init {
        initSettings()
        initCookies()
        
        // 强制获取焦点
        isFocusable = true
        // Being focusable in touch mode lets the requestFocus call in onTouchEvent succeed.
        isFocusableInTouchMode = true
        
        // 强制开启长按支持
        isLongClickable = true
        isHapticFeedbackEnabled = true

        setupDownloadListener()
    }

    private fun setupDownloadListener() {
        // Any exception thrown while routing, such as invalid Base64 or a DownloadManager failure,
        // shows a toast. Errors inside the asynchronous blob script never reach this catch.
        setDownloadListener { url, userAgent, _, mimetype, _ ->
            try {
                if (url.startsWith("data:")) {
                    handleDataUrlDownload(url, mimetype)
                } else if (url.startsWith("blob:")) {
                    handleBlobUrlDownload(url, mimetype)
                } else {
                    handleStandardDownload(url, userAgent, mimetype)
                }
            } catch (e: Exception) {
                Toast.makeText(context, "开始下载失败: ${e.message}", Toast.LENGTH_LONG).show()
            }
        }
    }

    private fun handleDataUrlDownload(url: String, mimetype: String) {
        // Splits at the first comma into a header such as "data:application/json;base64" and the
        // payload. Without a comma it returns and saves nothing.
        val commaIndex = url.indexOf(",")
        if (commaIndex == -1) return

        val header = url.substring(0, commaIndex)
        val data = url.substring(commaIndex + 1)

        // The whole header is searched for "base64", not only its last parameter.
        val bytes: ByteArray = if (header.contains("base64")) {
            Base64.decode(data, Base64.DEFAULT)
        } else {
            // Encoding "+" as "%2B" keeps plus signs literal instead of letting URLDecoder turn
            // them into spaces, e.g. "a+b%20c" decodes to "a+b c".
            val decodedText = URLDecoder.decode(data.replace("+", "%2B"), "UTF-8")
            decodedText.toByteArray(Charsets.UTF_8)
        }

        val timeStamp = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(Date())
        // Any mimetype containing "json" gives .json and everything else gives .txt, e.g.
        // "image/png" is saved as .txt.
        val extension = if (mimetype.contains("json")) "json" else "txt"
        val fileName = "DalbeRio_Extension_Backup_$timeStamp.$extension"

        FileUtil.saveToDownloads(context, fileName, mimetype, bytes)
    }

    /**
     * A blob URL can only be resolved inside the page, so the script fetches it with XHR, reads it
     * as a data URL and passes it back with the name and mime. When the status is not 200, or the
     * bridge is absent, nothing reaches native code.
     */
    private fun handleBlobUrlDownload(url: String, mimetype: String) {
        // The extension is always .json, whatever the mimetype.
        val fileName = "DalbeRio_Blob_Backup_${System.currentTimeMillis()}.json"
        // JSONObject.quote turns each value into an escaped string literal, so quotes or
        // backslashes in the URL stay inside the arguments.
        val js = """
            (function(blobUrl, mime, name) {
                var xhr = new XMLHttpRequest();
                xhr.open('GET', blobUrl, true);
                xhr.responseType = 'blob';
                xhr.onload = function() {
                    if (this.status === 200) {
                        var reader = new FileReader();
                        reader.onloadend = function() {
                            if (window.NativeBridge && window.NativeBridge.downloadBlob) {
                                window.NativeBridge.downloadBlob(reader.result, name, mime);
                            }
                        };
                        reader.readAsDataURL(this.response);
                    }
                };
                xhr.onerror = function() { console.error('Blob conversion failed for ' + blobUrl); };
                xhr.send();
            })(${JSONObject.quote(url)}, ${JSONObject.quote(mimetype)}, ${JSONObject.quote(fileName)});
        """.trimIndent()
        evaluateJavascript(js, null)
        // The toast appears right away, before the asynchronous conversion finishes or fails.
        Toast.makeText(context, "正在转换备份数据...", Toast.LENGTH_SHORT).show()
    }

    private fun handleStandardDownload(url: String, userAgent: String, mimetype: String) {
        val request = DownloadManager.Request(Uri.parse(url))
        request.setMimeType(mimetype)
        request.addRequestHeader("User-Agent", userAgent)
        request.setTitle("正在下载游戏资源")
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
        // The saved name is the URL's last path segment, e.g. "/res/pack.zip" gives "pack.zip",
        // and "downloaded_file" when there is none.
        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, Uri.parse(url).lastPathSegment ?: "downloaded_file")

        val dm = context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
        // The returned download id is not kept, so the download is never tracked or cancelled
        // here.
        dm.enqueue(request)
        Toast.makeText(context, "开始下载资源...", Toast.LENGTH_SHORT).show()
    }

    private fun initSettings() {
        // 使用硬件加速层
        setLayerType(View.LAYER_TYPE_HARDWARE, null)

        settings.apply {
            // 基础设置
            javaScriptEnabled = true
            javaScriptCanOpenWindowsAutomatically = true

            // 存储设置
            domStorageEnabled = true
            databaseEnabled = true
            allowFileAccess = true

            // 缓存设置 - 默认缓存策略
            cacheMode = WebSettings.LOAD_DEFAULT

            // 媒体设置 - 允许自动播放
            mediaPlaybackRequiresUserGesture = false

            // 混合内容设置 - HTTPS 页面不加载 HTTP 资源
            mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW

            // 视口设置
            useWideViewPort = true
            loadWithOverviewMode = true
            setSupportZoom(false)

            // 用户代理 - 添加标识
            userAgentString = "$userAgentString DalbeRioH5/1.0"

            // 禁止 file:// 协议下的跨域访问
            allowUniversalAccessFromFileURLs = false

            // 默认编码
            defaultTextEncodingName = "UTF-8"

            // 字体缩放 - 防止系统字体变大导致 UI 错乱
            textZoom = 100
        }
    }

    private fun initCookies() {
        // 接受 Cookie 与第三方 Cookie
        val cookieManager = CookieManager.getInstance()
        cookieManager.setAcceptCookie(true)
        // The third-party cookie flag is set per WebView, which is why this instance is passed.
        cookieManager.setAcceptThirdPartyCookies(this, true)
    }

    /**
     * 设置 JavaScript Bridge (原生注入)
     */
    fun setupJsInterface(jsInterface: GameJsInterface) {
        // The name must match the window.NativeBridge checked by the blob script. Pages see the
        // bound object only after a load that follows this call.
        addJavascriptInterface(jsInterface, "NativeBridge")
    }

    /**
     * 游戏进入后台 - 不执行任何操作
     */
    fun onGameBackground() {
    }

    /**
     * 游戏进入前台
     */
    fun onGameForeground() {
        // resumeTimers resumes JavaScript timers for every WebView in the process, not only this
        // one.
        resumeTimers()
    }

    /**
     * 销毁 WebView
     */
    fun destroyWebView() {
        // Loading stops and cookies are flushed to persistent storage before destroy, because the
        // view cannot be used afterwards.
        stopLoading()
        clearHistory()
        CookieManager.getInstance().flush()
        destroy()
    }

    /**
     * 重写触摸事件：确保获取焦点，并将事件交给长按手势检测
     */
    override fun onTouchEvent(event: MotionEvent?): Boolean {
        // Taking focus on touch lets soft-keyboard input reach the page.
        if (!hasFocus()) {
            requestFocus()
        }
        
        // The detector's return value is ignored, so super still handles every event and scrolling
        // and clicks behave as usual.
        event?.let { gestureDetector.onTouchEvent(it) }
        
        return super.onTouchEvent(event)
    }

    /**
     * 始终声明为可编辑文本输入框，以便弹出软键盘
     */
    override fun onCheckIsTextEditor(): Boolean {
        // Always reporting a text editor lets the input method open for the view at any time.
        return true
    }

    /**
     * 重写输入连接：当系统确认是编辑器后，由此处建立输入桥接
     */
    override fun onCreateInputConnection(outAttrs: EditorInfo?): InputConnection? {
        return super.onCreateInputConnection(outAttrs)
    }

    /**
     * 返回 true，不弹出系统上下文菜单
     */
    override fun showContextMenu(): Boolean {
        // Returning true without calling super claims the menu as shown, so no system context menu
        // appears.
        return true
    }
}
