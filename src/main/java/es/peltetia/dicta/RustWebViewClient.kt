package es.peltetia.dicta

import android.graphics.Bitmap
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient

// Regex simple para detectar la forma `bytes=N-` o `bytes=N-M` con un único rango.
private val SINGLE_RANGE_WITH_START = Regex("bytes=\\d+-\\d*")

/** Entrega al núcleo las peticiones de la app y sigue la página actual. */
class RustWebViewClient : WebViewClient() {
    @Volatile var currentUrl: String? = null
        private set

    override fun onPageStarted(view: WebView, url: String?, favicon: Bitmap?) {
        currentUrl = url
    }

    override fun shouldInterceptRequest(view: WebView, request: WebResourceRequest): WebResourceResponse? {
        val url = request.url.toString()
        // Other origins are loaded by the web view itself.
        if (!url.startsWith("$ORIGIN/")) return null
        val rango = request.requestHeaders.entries.firstOrNull { it.key.equals("Range", true) }?.value
        val respuesta = Rust.handleRequest(view.id, url, rango) ?: return null
        // The web view skips the range's start in the body it gets; the core sends only the range,
        // so that prefix must be skipped without consuming the body.
        if (respuesta.statusCode == 206 && rango != null && SINGLE_RANGE_WITH_START.matches(rango)) {
            val inicio = rango.substringAfter('=').substringBefore('-').toLong()
            respuesta.data = SkippedPrefixInputStream(inicio, respuesta.data)
        }
        return respuesta
    }

    companion object {
        const val ORIGIN = "http://tauri.localhost"
    }
}
