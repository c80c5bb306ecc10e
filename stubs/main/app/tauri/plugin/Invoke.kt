/*
 * Stand-in for Tauri's Android plugin API (not served): one call of a command by the page, with
 * its JSON arguments and the channels that they name. What the command resolves is kept.
 */
package app.tauri.plugin

import com.fasterxml.jackson.core.JsonParser
import com.fasterxml.jackson.databind.DeserializationContext
import com.fasterxml.jackson.databind.JsonDeserializer
import com.fasterxml.jackson.databind.module.SimpleModule

class Invoke(private val args: JSObject = JSObject(), private vararg val channels: Channel) {
    var resolved = false
        private set
    var result: JSObject? = null
        private set

    fun <T> parseArgs(cls: Class<T>): T {
        val canales = SimpleModule().addDeserializer(Channel::class.java, object : JsonDeserializer<Channel>() {
            override fun deserialize(p: JsonParser, c: DeserializationContext): Channel {
                val id = p.valueAsString.removePrefix("__CHANNEL__:").toLong()
                return channels.first { it.id == id }
            }
        })
        return mapper.copy().registerModule(canales).readValue(args.toString(), cls)
    }

    fun resolve() {
        resolved = true
    }

    fun resolve(data: JSObject) {
        result = data
        resolved = true
    }
}
