/*
 * Stand-in for Tauri's Android plugin API (not served): only the members that the app's plugin
 * calls. The host hands each plugin its settings; here they are the app's asset named after the
 * plugin class (`DeepLinkPlugin.json`), parsed with Jackson.
 */
package app.tauri.plugin

import android.app.Activity
import android.content.Intent
import android.webkit.WebView
import com.fasterxml.jackson.databind.DeserializationFeature
import com.fasterxml.jackson.databind.ObjectMapper

internal val mapper: ObjectMapper =
    ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)

abstract class Plugin(private val activity: Activity) {
    open fun load(webView: WebView) {}

    open fun onNewIntent(intent: Intent) {}

    fun <T> getConfig(cls: Class<T>): T =
        activity.assets.open("${javaClass.simpleName}.json").use { mapper.readValue(it, cls) }
}
