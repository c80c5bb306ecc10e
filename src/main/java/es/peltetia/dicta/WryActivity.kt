package es.peltetia.dicta

import android.os.Bundle
import android.view.View
import androidx.fragment.app.FragmentActivity

/** Clave del extra con el id de la actividad. */
private const val ACTIVITY_ID_KEY = "__wryActivityId"

/** El id de actividad guardado en el bundle (null si no lo hay). */
internal fun Bundle?.activityId(): Int? = this?.takeIf { it.containsKey(ACTIVITY_ID_KEY) }?.getInt(ACTIVITY_ID_KEY)

/**
 * Base de MainActivity: muestra la página de la app en un [RustWebView] cuyo id es el id de la
 * actividad, que se conserva al recrearla.
 */
abstract class WryActivity : FragmentActivity() {
    lateinit var webView: RustWebView
        private set

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val id = savedInstanceState.activityId() ?: intent.extras.activityId() ?: View.generateViewId()
        // Only the first activity of the process is observed, so a recreation reaches no hook.
        if (!primera) {
            primera = true
            lifecycle.addObserver(WryLifecycleObserver)
        }
        val cliente = RustWebViewClient()
        webView = RustWebView(this, id).apply { webViewClient = cliente }
        Ipc(webView, cliente)
        setContentView(webView)
        webView.loadUrl(RustWebViewClient.ORIGIN + "/")
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putInt(ACTIVITY_ID_KEY, webView.id)
    }

    private companion object {
        var primera = false
    }
}
