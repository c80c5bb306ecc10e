package es.peltetia.dicta

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import androidx.core.content.ContextCompat
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

/* Pide permisos en tiempo de ejecución desde un hilo de fondo y espera
   a que el usuario conteste. */
object Permisos {

    private const val CODIGO = 4826
    @Volatile private var pendiente: CountDownLatch? = null
    private val concedido = AtomicBoolean(false)

    /* Si el permiso ya está concedido. */
    @JvmStatic
    fun tiene(contexto: Context, permiso: String): Boolean =
        ContextCompat.checkSelfPermission(contexto, permiso) ==
                PackageManager.PERMISSION_GRANTED

    /* Espera a que el usuario conteste al menú. Bloquea; en el hilo
       principal devuelve false sin preguntar. */
    @JvmStatic
    fun asegurar(contexto: Context, permiso: String): Boolean =
        pedir(contexto, arrayOf(permiso), permiso)

    /* Pide fina y gruesa a la vez; solo cuenta como concedida la fina. */
    @JvmStatic
    fun asegurarUbicacion(contexto: Context): Boolean = pedir(
        contexto,
        arrayOf(Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION),
        Manifest.permission.ACCESS_FINE_LOCATION
    )

    /* Las notificaciones son un permiso desde Android 13; antes se dan
       por concedidas. */
    @Synchronized
    private fun pedir(contexto: Context, permisos: Array<String>, necesario: String): Boolean {
        val notificaciones = necesario == Manifest.permission.POST_NOTIFICATIONS
        if (notificaciones && Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return true
        if (tiene(contexto, necesario)) return true
        // Waiting here would block the thread that shows the dialog and delivers the answer.
        if (Looper.myLooper() == Looper.getMainLooper()) return false
        // With no current activity there is nowhere to show the dialog.
        val actividad = MainActivity.actual.get() ?: return false
        // The method is synchronized because pendiente holds a single latch, so only one request
        // is in flight at a time.
        val espera = CountDownLatch(1)
        pendiente = espera
        concedido.set(false)
        Handler(Looper.getMainLooper()).post {
            actividad.requestPermissions(permisos, CODIGO)
        }
        //  Como mucho dos minutos esperando la respuesta.
        val contestado = espera.await(2, TimeUnit.MINUTES)
        // Cleared so a late answer releases nothing.
        pendiente = null
        // Rechecks the real state, so for location a coarse-only grant returns false; a timeout
        // also returns false.
        return contestado && tiene(contexto, necesario)
    }

    fun respuesta(codigo: Int, resultados: IntArray) {
        // Answers to other request codes do not release the wait.
        if (codigo != CODIGO) return
        concedido.set(resultados.isNotEmpty() &&
                resultados.all { it == PackageManager.PERMISSION_GRANTED })
        pendiente?.countDown()
    }
}
