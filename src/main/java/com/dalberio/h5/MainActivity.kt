/*
 * Hosts the game full screen: onCreate builds a GameWebView, attaches the GameJsInterface bridge,
 * sets the view as content and loads the bundled index page, while pause, resume and destroy
 * callbacks are forwarded to the view.
 */
package com.dalberio.h5

import android.app.Activity
import android.os.Bundle
import com.dalberio.h5.js.GameJsInterface
import com.dalberio.h5.webview.GameWebView

/**
 * 启动页：全屏加载本地 H5 游戏
 */
class MainActivity : Activity() {

    private lateinit var gameWebView: GameWebView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        gameWebView = GameWebView(this)
        // The bridge is attached before loadUrl, so page scripts can see it from the first load.
        gameWebView.setupJsInterface(GameJsInterface(this))
        setContentView(gameWebView)
        gameWebView.loadUrl("file:///android_asset/index.html")
    }

    override fun onPause() {
        super.onPause()
        gameWebView.onGameBackground()
    }

    override fun onResume() {
        super.onResume()
        gameWebView.onGameForeground()
    }

    override fun onDestroy() {
        gameWebView.destroyWebView()
        super.onDestroy()
    }
}
