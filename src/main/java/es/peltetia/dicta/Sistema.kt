package es.peltetia.dicta

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.provider.CalendarContract
import android.provider.Settings
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Integraciones con el sistema Android, todas bajo el objeto `Sistema`:
 *  - compartirTexto: el selector de apps (ACTION_SEND).
 *  - idAparato: el ANDROID_ID del dispositivo.
 *  - nombreAparato: fabricante + modelo.
 *  - abrirEnlace: abre un enlace https en el navegador por defecto.
 *  - calendario: propone crear un evento en el calendario.
 */
object Sistema {

    @Throws(InterruptedException::class)
    private fun lanzar(contexto: Context, intento: Intent): Boolean {
        // Se prefiere la Activity actual; sin Activity hace falta una tarea nueva.
        val ctx = MainActivity.actual.get() ?: contexto
        if (ctx !is Activity) {
            intento.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        val lanzado = AtomicBoolean(false)
        val latch = CountDownLatch(1)
        val tarea = Runnable {
            try {
                ctx.startActivity(intento)
                lanzado.set(true)
            } catch (e: ActivityNotFoundException) {
                lanzado.set(false)
            }
            latch.countDown()
        }
        // startActivity se hace en el hilo principal; desde otro hilo se espera
        // como mucho 2 segundos a que termine.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            tarea.run()
        } else {
            Handler(Looper.getMainLooper()).post(tarea)
            latch.await(2L, TimeUnit.SECONDS)
        }
        return lanzado.get()
    }

    /** Abre el selector de apps de Android para compartir un texto. */
    @JvmStatic
    @Throws(InterruptedException::class)
    fun compartirTexto(contexto: Context, titulo: String, texto: String): Boolean {
        val intento = Intent(Intent.ACTION_SEND).apply {
            type = "text/plain"
            putExtra(Intent.EXTRA_SUBJECT, titulo)
            putExtra(Intent.EXTRA_TEXT, texto)
        }
        return lanzar(contexto, Intent.createChooser(intento, titulo))
    }

    /** El identificador (ANDROID_ID) del aparato: "" si no se puede leer. */
    @JvmStatic
    fun idAparato(contexto: Context): String =
        Settings.Secure.getString(contexto.contentResolver, Settings.Secure.ANDROID_ID)
            ?: ""

    /** El nombre legible del aparato (fabricante + modelo). */
    @JvmStatic
    fun nombreAparato(): String =
        "${Build.MANUFACTURER} ${Build.MODEL}".trim()

    /**
     * Abre un enlace https en el navegador por defecto. false si no es https
     * o no hay nada que lo abra.
     */
    @JvmStatic
    @Throws(InterruptedException::class)
    fun abrirEnlace(contexto: Context, url: String): Boolean {
        if (!url.startsWith("https://")) return false
        val intento = Intent(Intent.ACTION_VIEW, Uri.parse(url))
            .addCategory(Intent.CATEGORY_BROWSABLE)
        return lanzar(contexto, intento)
    }

    /**
     * Propone crear un evento en el calendario del usuario. `inicio` es un
     * instante en epoch milisegundos; el evento dura un día si es de todo el
     * día y una hora si no.
     */
    @JvmStatic
    @Throws(InterruptedException::class)
    fun calendario(contexto: Context, titulo: String, inicio: Long, todoElDia: Boolean): Boolean {
        val duracionMs = if (todoElDia) 86_400_000L else 3_600_000L
        val intento = Intent(Intent.ACTION_INSERT)
            .setData(CalendarContract.Events.CONTENT_URI)
            .putExtra(CalendarContract.Events.TITLE, titulo)
            .putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, inicio)
            .putExtra(CalendarContract.EXTRA_EVENT_END_TIME, inicio + duracionMs)
            .putExtra(CalendarContract.EXTRA_EVENT_ALL_DAY, todoElDia)
            .putExtra(CalendarContract.Events.HAS_ALARM, true)
        return lanzar(contexto, intento)
    }
}
