package es.peltetia.dicta

import android.annotation.SuppressLint
import android.content.Context
import android.webkit.WebView

/** El web view de la app; su id es el id de la actividad. */
@SuppressLint("SetJavaScriptEnabled", "ViewConstructor")
class RustWebView(context: Context, id: Int) : WebView(context) {
    init {
        this.id = id
        settings.javaScriptEnabled = true
        settings.domStorageEnabled = true
    }
}
