package es.peltetia.dicta

/* Puente JNI: entrega a la biblioteca nativa la URI de lo recibido. */
object Recibido {
    @JvmStatic
    external fun entregar(uri: String)

    /**
     * Loaded on first use; entregar fails if the library is missing.
     */
    init {
        System.loadLibrary("dicta_lib")
    }
}
