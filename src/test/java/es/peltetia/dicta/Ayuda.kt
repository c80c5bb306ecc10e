package es.peltetia.dicta

import android.os.Looper
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.Callable
import java.util.concurrent.Executors
import java.util.concurrent.Future

/** Runs `tarea` on a thread of its own, as the core's calls come. */
fun <T> aparte(tarea: Callable<T>): Future<T> = Executors.newSingleThreadExecutor().submit(tarea)

/** Runs `tarea` on another thread, as the core does, while the main looper runs and `cada` plays the user. */
fun <T> enFondo(cada: () -> Unit = {}, tarea: () -> T): T {
    val futuro = aparte(Callable(tarea))
    while (!futuro.isDone) {
        shadowOf(Looper.getMainLooper()).idle()
        cada()
        Thread.sleep(5)
    }
    return futuro.get()
}
