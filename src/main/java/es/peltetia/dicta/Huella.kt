package es.peltetia.dicta

import android.content.Context
import android.os.Build
import android.os.Handler
import android.os.Looper

import androidx.biometric.BiometricManager
import androidx.biometric.BiometricPrompt
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity

import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger

/**
 * Confirmación con huella, rostro o credencial del dispositivo.
 *
 * `confirmar` devuelve `CONFIRMADO`, `CANCELADO`, `FALLO` o `SIN_BLOQUEO`.
 */
object Huella {
    const val CONFIRMADO = 0
    const val CANCELADO = 1
    const val FALLO = 2
    const val SIN_BLOQUEO = 3

    /**
     * This uses the same authenticator set as the prompt, so the check and the prompt agree.
     */
    @JvmStatic
    fun disponible(contexto: Context): Boolean =
        BiometricManager.from(contexto).canAuthenticate(permitidos()) ==
            BiometricManager.BIOMETRIC_SUCCESS

    @JvmStatic
    @Throws(InterruptedException::class)
    fun confirmar(contexto: Context, motivo: String): Int {
        // Se espera la respuesta bloqueando el hilo actual, así que no puede ser
        // el principal: ahí es donde se entrega el resultado del diálogo.
        val actividad = contexto as? FragmentActivity
            ?: MainActivity.actual.get()
            ?: return FALLO
        // A finishing or destroyed activity cannot host the prompt.
        if (actividad.isFinishing || actividad.isDestroyed) return FALLO
        // Waiting on the main thread would block the very thread the posted prompt needs, so it
        // could never finish.
        if (Looper.myLooper() == Looper.getMainLooper()) return FALLO
        if (!disponible(contexto)) return SIN_BLOQUEO

        val listo = CountDownLatch(1)
        val resultado = AtomicInteger(FALLO)
        fun terminar(valor: Int) {
            resultado.set(valor)
            listo.countDown()
        }

        // The prompt is built and shown on the main thread. This thread only waits for the result.
        Handler(Looper.getMainLooper()).post {
            val respuesta = object : BiometricPrompt.AuthenticationCallback() {
                override fun onAuthenticationSucceeded(r: BiometricPrompt.AuthenticationResult) =
                    terminar(CONFIRMADO)

                override fun onAuthenticationError(codigo: Int, texto: CharSequence) {
                    // Cancelar (el usuario, el sistema o el botón negativo) no
                    // cuenta como fallo.
                    val cancelado = codigo == BiometricPrompt.ERROR_USER_CANCELED ||
                        codigo == BiometricPrompt.ERROR_CANCELED ||
                        codigo == BiometricPrompt.ERROR_NEGATIVE_BUTTON
                    terminar(if (cancelado) CANCELADO else FALLO)
                }
            }
            val pedido = BiometricPrompt.PromptInfo.Builder()
                .setTitle("Grabador")
                .setSubtitle(motivo)
                .setAllowedAuthenticators(permitidos())
                .setConfirmationRequired(true)
                .build()
            BiometricPrompt(
                actividad,
                ContextCompat.getMainExecutor(actividad),
                respuesta,
            ).authenticate(pedido)
        }

        // If no callback arrives within 2 minutes, the result is CANCELADO. The prompt itself is
        // not dismissed here.
        if (!listo.await(2, TimeUnit.MINUTES)) return CANCELADO
        return resultado.get()
    }

    private fun permitidos(): Int {
        // Desde Android 11, biometría fuerte o la credencial del dispositivo;
        // antes, biometría débil o la credencial.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // The prompt does not accept strong biometrics combined with the device credential
            // before API 30.
            return BiometricManager.Authenticators.BIOMETRIC_STRONG or
                BiometricManager.Authenticators.DEVICE_CREDENTIAL
        }
        return BiometricManager.Authenticators.BIOMETRIC_WEAK or
            BiometricManager.Authenticators.DEVICE_CREDENTIAL
    }
}
