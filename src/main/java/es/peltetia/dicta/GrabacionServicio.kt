package es.peltetia.dicta

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder

import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat

/**
 * Servicio en primer plano que muestra la notificación de grabación, con un
 * botón para pausar o reanudar. Aquí no se graba nada.
 */
class GrabacionServicio : Service() {
    /**
     * Nothing binds to this service. It is only started and stopped through `poner` and `quitar`.
     */
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Pausar y reanudar sale desde la notificación.
        if (intent?.action == PAUSA) {
            // This comes from the notification button. The notification is not rebuilt, so its
            // text and button label stay as they were until `poner` sends new ones.
            alternarPausa()
            return START_NOT_STICKY
        }
        val texto = intent?.getStringExtra(TEXTO) ?: "Grabando"
        val boton = intent?.getStringExtra(BOTON) ?: "Pausar"
        // The microphone type is passed only from API 30. Below that, 0 means no type is given.
        val tipo = Build.VERSION.SDK_INT.takeIf { it >= Build.VERSION_CODES.R }
            ?.let { ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE } ?: 0
        // Every `poner` call reaches this line. Reusing the same ID replaces the shown
        // notification instead of adding a new one.
        ServiceCompat.startForeground(this, ID, notificacion(this, texto, boton), tipo)
        // Si el sistema lo mata, no se vuelve a lanzar solo.
        return START_NOT_STICKY
    }

    companion object {
        private const val ID = 4826
        private const val CANAL = "grabando"
        private const val PAUSA = "es.peltetia.dicta.PAUSA"
        private const val TEXTO = "texto"
        private const val BOTON = "boton"

        // Biblioteca nativa que implementa `alternarPausa`.
        init {
            // This runs when the companion object is first initialized, before `alternarPausa` can
            // be called.
            System.loadLibrary("dicta_lib")
        }

        /** Alterna la pausa de la grabación en el código nativo. */
        @JvmStatic
        private external fun alternarPausa()

        private fun canal(c: Context) {
            val administrador = c.getSystemService(NotificationManager::class.java)
            // The channel is created once, and later calls reuse it.
            if (administrador.getNotificationChannel(CANAL) == null) {
                // Importancia baja: sin sonido.
                administrador.createNotificationChannel(
                    NotificationChannel(CANAL, "Grabando", NotificationManager.IMPORTANCE_LOW),
                )
            }
        }

        private fun notificacion(c: Context, texto: String, boton: String): Notification {
            canal(c)
            // Tocarla abre la app.
            val abrir = PendingIntent.getActivity(
                c, 0,
                Intent(c, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
                PendingIntent.FLAG_IMMUTABLE,
            )
            // FLAG_IMMUTABLE keeps the action fixed at PAUSA. This intent carries no text extras,
            // so it takes the pause branch.
            val pausa = PendingIntent.getService(
                c, 1,
                Intent(c, GrabacionServicio::class.java).setAction(PAUSA),
                PendingIntent.FLAG_IMMUTABLE,
            )
            return NotificationCompat.Builder(c, CANAL)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle("Grabador")
                .setContentText(texto)
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .setSilent(true)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setContentIntent(abrir)
                .addAction(0, boton, pausa)
                .build()
        }

        /** Enciende el servicio, o actualiza el texto si ya está encendido. */
        @JvmStatic
        fun poner(c: Context, texto: String, boton: String) {
            // When these extras are missing, `onStartCommand` falls back to "Grabando" and
            // "Pausar".
            val intent = Intent(c, GrabacionServicio::class.java)
                .putExtra(TEXTO, texto)
                .putExtra(BOTON, boton)
            try {
                // On API 26 and later, a service started this way must call startForeground soon
                // after. Every non-PAUSA start does that.
                ContextCompat.startForegroundService(c, intent)
            } catch (_: Exception) {
                // Si el sistema no deja arrancar el servicio en primer plano,
                // se sigue sin esta notificación.
            }
        }

        /** Apaga el servicio: la grabación ha parado. */
        @JvmStatic
        fun quitar(c: Context) {
            // Stopping the service also removes its foreground notification.
            c.stopService(Intent(c, GrabacionServicio::class.java))
        }
    }
}
