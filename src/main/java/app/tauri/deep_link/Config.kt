package app.tauri.deep_link

import app.tauri.plugin.Channel

/** One filter of the plugin's settings: a link passes when scheme, host and a path rule match. */
class LinkFilter(
    var scheme: List<String> = emptyList(),
    var host: String? = null,
    var path: List<String> = emptyList(),
    var pathPattern: List<String> = emptyList(),
    var pathPrefix: List<String> = emptyList(),
    var pathSuffix: List<String> = emptyList(),
)

/** The plugin's settings: the filters that the mobile apps admit. */
class PluginConfig(var mobile: List<LinkFilter> = emptyList())

class SetEventHandlerArgs {
    lateinit var handler: Channel
}
