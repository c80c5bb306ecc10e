/* Stand-in for Tauri's Android plugin API (not served): a JSON object sent to the page. */
package app.tauri.plugin

import org.json.JSONObject

class JSObject : JSONObject()
