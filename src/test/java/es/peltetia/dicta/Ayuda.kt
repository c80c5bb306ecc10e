package es.peltetia.dicta

import android.os.Looper
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.Callable
import java.util.concurrent.Executors

/** Runs `tarea` on another thread, as the core does, while the main looper runs and `cada` plays the user. */
fun <T> enFondo(cada: () -> Unit = {}, tarea: () -> T): T {
    val futuro = Executors.newSingleThreadExecutor().submit(Callable(tarea))
    while (!futuro.isDone) {
        shadowOf(Looper.getMainLooper()).idle()
        cada()
        Thread.sleep(5)
    }
    return futuro.get()
}
