/*
 * Stand-in for Tauri's Android plugin API (not served): a channel to the page. The page names it
 * in a command's arguments as "__CHANNEL__:<id>"; what is sent goes to its handler.
 */
package app.tauri.plugin

class Channel(val id: Long, private val handler: (JSObject) -> Unit) {
    fun send(data: JSObject) = handler(data)
}
