package es.peltetia.dicta

import android.webkit.WebResourceResponse

/* Puente JNI con el núcleo de la app (dicta_lib). */
object Rust {
    init {
        System.loadLibrary("dicta_lib")
    }

    @JvmStatic external fun onFirstActivityCreate()

    @JvmStatic external fun onFirstActivityCreateWry()

    /** Un mensaje de la página (`ipc.postMessage`) desde `url` en el web view `webViewId`. */
    @JvmStatic external fun ipc(webViewId: Int, url: String?, message: String)

    /** La respuesta del núcleo a una petición de la app; `range`, la cabecera Range si la hay. */
    @JvmStatic external fun handleRequest(webViewId: Int, url: String, range: String?): WebResourceResponse?
}
