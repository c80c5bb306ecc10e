/*
 * Bridges messages from page scripts in a RustWebView to native code by calling Rust.ipc with the
 * webview's id, a URL for the sender and the message text, under the name "ipc". Where the WebView
 * supports web message listeners, it registers one that accepts every origin and derives the URL
 * from the sender's origin. Otherwise it exposes postMessage as a JavaScript interface and uses
 * the client's current URL. Listener messages are queued on the shared executor; postMessage calls
 * Rust.ipc on whatever thread invokes it.
 */
package es.peltetia.dicta

import android.net.Uri
import android.webkit.JavascriptInterface

import androidx.webkit.WebViewCompat
import androidx.webkit.WebViewFeature

import java.util.concurrent.Executors

class Ipc(val webView: RustWebView, val webViewClient: RustWebViewClient) {
    init {
        if (WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)) {
            WebViewCompat.addWebMessageListener(
                webView,
                "ipc",
                setOf("*"),
                WebViewCompat.WebMessageListener { _, message, sourceOrigin, isMainFrame, _ ->
                    // The documented accessor throws for array-backed messages.
                    val data = try {
                        message.data
                    } catch (_: IllegalStateException) {
                        null
                    } ?: return@WebMessageListener

                    val origin = requestUrl(sourceOrigin, isMainFrame)
                    dispatcher.execute { Rust.ipc(webView.id, origin, data) }
                },
            )
        } else {
            webView.addJavascriptInterface(this, "ipc")
        }
    }

    @JavascriptInterface
    fun postMessage(message: String?) {
        message?.let { Rust.ipc(webView.id, webViewClient.currentUrl, it) }
    }

    private fun requestUrl(origin: Uri, isMainFrame: Boolean): String {
        val originHost = origin.host ?: return "about:blank"
        val currentUrl = if (isMainFrame) webView.url?.let(Uri::parse) else null
        return if (
            currentUrl != null &&
            currentUrl.scheme == origin.scheme &&
            currentUrl.host == originHost &&
            currentUrl.port == origin.port
        ) {
            currentUrl.toString()
        } else {
            origin.buildUpon().path("/").build().toString()
        }
    }

    /// One single-threaded executor keeps IPC calls off the main thread and
    /// delivers messages in the order they arrived.
    companion object {
        private val dispatcher = Executors.newSingleThreadExecutor()
    }
}
