/*
 * Shows a web page inside the app in a WebView, using the URL passed as the "url" intent extra.
 * onCreate checks the extra with BrowserUrlUtils and closes with a toast if it is rejected.
 * Otherwise it binds the views, wires the nav, close and pull-to-refresh controls, and installs
 * clients that drive the progress bar and title before loading the start URL. A depth counter goes
 * up when a link targets a different URL and down on each back step; it decides whether the close
 * button shows. Back, from the system or the nav button, walks WebView history and closes the
 * activity when none is left.
 */
package com.velnonex.smartdict.browser

import android.graphics.Bitmap
import android.os.Bundle
import android.view.View
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ImageButton
import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.velnonex.smartdict.R
import com.velnonex.smartdict.baselib.util.ToastUtils

class BrowserActivity : AppCompatActivity() {

    private var startUrl: String = ""
    private lateinit var tvTitle: TextView
    private lateinit var btnNav: ImageButton
    private lateinit var btnClose: TextView
    private lateinit var loadProgress: ProgressBar
    private lateinit var refresh: SwipeRefreshLayout
    private lateinit var webView: WebView

    /** WebView 内导航深度，>0 时显示关闭按钮 */
    private var depth = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_browser)

        val raw = intent.getStringExtra(EXTRA_URL)
        val url = BrowserUrlUtils.normalizeUrl(raw)
        // A missing, blank or non-http(s) URL normalizes to null; the activity then closes before
        // any view is bound or any listener set.
        if (url == null) {
            ToastUtils.showToast(this, getString(R.string.browser_invalid_url))
            finish()
            return
        }
        startUrl = url

        tvTitle = findViewById(R.id.tv_title)
        btnNav = findViewById(R.id.btn_nav)
        btnClose = findViewById(R.id.btn_close)
        loadProgress = findViewById(R.id.load_progress)
        refresh = findViewById(R.id.refresh)
        webView = findViewById(R.id.web_view)

        btnNav.setOnClickListener { goBackOrFinish() }
        btnClose.setOnClickListener { finish() }
        refresh.setOnRefreshListener { webView.reload() }

        val defaultTitle = getString(R.string.browser_default_title)
        // Shown until the page reports its own title.
        setTitleText(defaultTitle)

        webView.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
        }
        webView.webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView?, url: String?) {
                // Stops the pull-to-refresh spinner that the refresh listener's reload started.
                refresh.isRefreshing = false
                loadProgress.visibility = View.GONE
                // A null or blank page title falls back to the default title string.
                val safeTitle = view?.title?.takeUnless { it.isBlank() } ?: getString(R.string.browser_default_title)
                setTitleText(safeTitle)
            }

            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                loadProgress.visibility = View.VISIBLE
                loadProgress.progress = 0
            }

            override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
                val loaded = BrowserUrlUtils.normalizeUrl(request?.url?.toString())
                // Counts a step only when the normalized target differs from the current URL, so a
                // link to the page already shown, or a scheme that normalizes to null, leaves
                // depth unchanged; returning false lets the WebView load the request itself.
                if (loaded != null && loaded != view?.url) {
                    depth++
                    updateCloseButton()
                }
                return false
            }
        }
        webView.webChromeClient = object : WebChromeClient() {
            override fun onProgressChanged(view: WebView?, newProgress: Int) {
                // Values 1 to 99 show the bar; 0 and 100 hide it, e.g. 100 when loading completes.
                if (newProgress in 1..99) {
                    loadProgress.visibility = View.VISIBLE
                    loadProgress.progress = newProgress
                } else {
                    loadProgress.visibility = View.GONE
                }
            }

            override fun onReceivedTitle(view: WebView?, title: String?) {
                // Blank titles are ignored, so the default or previous title stays.
                if (!title.isNullOrBlank()) {
                    setTitleText(title)
                }
            }
        }
        webView.loadUrl(startUrl)
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        goBackOrFinish()
    }

    fun goBackOrFinish() {
        if (webView.canGoBack()) {
            webView.goBack()
            // Clamped at 0 so extra back steps cannot push depth negative; at 0 the close button
            // is hidden.
            depth = (depth - 1).coerceAtLeast(0)
            updateCloseButton()
            return
        }
        finish()
    }

    fun setTitleText(title: String) {
        tvTitle.text = title
    }

    fun updateCloseButton() {
        btnClose.visibility = if (depth > 0) View.VISIBLE else View.GONE
    }

    companion object {
        /**
         * Key read by onCreate; BrowserServiceImpl writes the same key as a literal.
         */
        private const val EXTRA_URL = "url"
    }
}
