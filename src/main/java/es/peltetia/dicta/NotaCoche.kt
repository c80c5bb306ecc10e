package es.peltetia.dicta

/** Una nota tal como la muestra el coche. */
data class NotaCoche(val id: String, val titulo: String, val fecha: String, val conAudio: Boolean)
