package es.peltetia.dicta

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.core.content.IntentCompat
import app.tauri.deep_link.DeepLinkPlugin
import java.lang.ref.WeakReference

/** La actividad de la app: el web view, lo compartido con ella, los enlaces y los permisos. */
class MainActivity : WryActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        actual = WeakReference(this)
        DeepLinkPlugin(this).load(webView)
        // A recreation brings back the intent that was handed over already.
        if (savedInstanceState == null) recibir(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        DeepLinkPlugin.instance?.onNewIntent(intent)
        recibir(intent)
    }

    override fun onRequestPermissionsResult(codigo: Int, permisos: Array<out String>, resultados: IntArray) {
        super.onRequestPermissionsResult(codigo, permisos, resultados)
        Permisos.respuesta(codigo, resultados)
    }

    override fun onDestroy() {
        if (actual.get() === this) actual = WeakReference(null)
        super.onDestroy()
    }

    /** Un fichero compartido (SEND) o abierto (VIEW de un content URI) se entrega al núcleo. */
    private fun recibir(intent: Intent) {
        val uri = when (intent.action) {
            Intent.ACTION_SEND -> IntentCompat.getParcelableExtra(intent, Intent.EXTRA_STREAM, Uri::class.java)
            Intent.ACTION_VIEW -> intent.data?.takeIf { it.scheme == "content" }
            else -> null
        } ?: return
        Recibido.entregar(uri.toString())
    }

    companion object {
        /** La actividad viva, para quien necesita mostrar algo encima. */
        @Volatile var actual = WeakReference<MainActivity>(null)
    }
}
