/*
 * Picks up deep-link URLs from VIEW intents, both the one that launched the activity and any later
 * ones, and keeps the last one that matches the configured mobile filters. `load` and
 * `onNewIntent` run the same check-and-store steps through `isDeepLink`. Each accepted URL is
 * saved in `currentUrl` and pushed to the channel that `setEventHandler` registered. `getCurrent`
 * returns whatever URL was stored last.
 */
package app.tauri.deep_link

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.PatternMatcher
import android.webkit.WebView

import app.tauri.annotation.Command
import app.tauri.annotation.TauriPlugin
import app.tauri.plugin.Channel
import app.tauri.plugin.Invoke
import app.tauri.plugin.JSObject
import app.tauri.plugin.Plugin

@TauriPlugin
class DeepLinkPlugin(private val activity: Activity): Plugin(activity) {
    companion object {
        /**
         * Set in `load`, so it points at the most recently loaded plugin and stays null until
         * then.
         */
        var instance: DeepLinkPlugin? = null
    }

    private var webView: WebView? = null
    private var channel: Channel? = null
    private var currentUrl: String? = null
    private var config: PluginConfig? = null

    override fun load(webView: WebView) {
        instance = this
        // This must run before any `isDeepLink` call, because `isDeepLink` rejects every URL while
        // `config` is null.
        config = getConfig(PluginConfig::class.java)
        super.load(webView)
        this.webView = webView

        val intent = activity.intent
        if (isViewIntent(intent.action) && intent.data != null) {
            val dataString = intent.data!!.toString()
            if (isDeepLink(dataString)) {
                currentUrl = dataString
                val payload = JSObject()
                payload.put("url", currentUrl)
                // The URL is sent only if a handler channel is already set; either way it stays
                // stored for `getCurrent`.
                channel?.send(payload)
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        // Only VIEW-style actions that carry data are considered; any other intent leaves
        // `currentUrl` unchanged.
        if (isViewIntent(intent.action) && intent.data != null) {
            val dataString = intent.data!!.toString()
            if (isDeepLink(dataString)) {
                currentUrl = dataString
                val payload = JSObject()
                payload.put("url", currentUrl)
                channel?.send(payload)
            }
        }
    }

    @Command
    fun getCurrent(invoke: Invoke) {
        val payload = JSObject()
        // `currentUrl` is null until a URL passes `isDeepLink`, so the payload can carry a null
        // url.
        payload.put("url", currentUrl)
        invoke.resolve(payload)
    }

    @Command
    fun setEventHandler(invoke: Invoke) {
        val args = invoke.parseArgs(SetEventHandlerArgs::class.java)
        // A later call replaces the earlier channel, so only the newest handler gets events.
        channel = args.handler
        invoke.resolve()
    }

    /**
     * Check if the given URL matches any configured deep link patterns.
     */
    private fun isDeepLink(url: String): Boolean {
        // With no config or an empty mobile list, no URL counts as a deep link.
        val cfg = this.config ?: return false
        if (cfg.mobile.isEmpty()) return false

        val uri = try {
            Uri.parse(url)
        } catch (e: Exception) {
            return false
        }

        // A URL without a scheme can't match any filter, while a missing host or path is still
        // allowed here.
        val scheme = uri.scheme ?: return false
        val host = uri.host
        val path = uri.path ?: ""

        for (filter in cfg.mobile) {
            // Check scheme
            val schemeMatches = filter.scheme.any { it.equals(scheme, ignoreCase = true) }
            if (!schemeMatches) continue

            // Check host if specified
            if (filter.host != null && !host.equals(filter.host, ignoreCase = true)) continue

            // Check path patterns; a filter without any path rule accepts every path
            val pathMatches = filter.path.any { it == path } ||
                filter.pathPattern.any { pattern ->
                    try {
                        // Simple glob treats `.*` as any run of characters, so the pattern
                        // "/item/.*" matches "/item/42". A pattern that throws counts as no match.
                        PatternMatcher(pattern, PatternMatcher.PATTERN_SIMPLE_GLOB).match(path)
                    } catch (e: Exception) {
                        false
                    }
                } ||
                filter.pathPrefix.any { path.startsWith(it) } ||
                filter.pathSuffix.any { path.endsWith(it) } ||
                (filter.path.isEmpty() && filter.pathPattern.isEmpty() &&
                    filter.pathPrefix.isEmpty() && filter.pathSuffix.isEmpty())

            // The first filter that matches ends the search; the order of filters only changes
            // which one matches, not the result.
            if (pathMatches) {
                return true
            }
        }

        return false
    }

    private fun isViewIntent(action: String?): Boolean {
        // Also accepts the VIEW action name that the ARC runtime uses.
        return action == Intent.ACTION_VIEW || action == "org.chromium.arc.intent.action.VIEW"
    }
}
