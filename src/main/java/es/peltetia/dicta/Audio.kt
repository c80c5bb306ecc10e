/*
 * Decodes the first audio track of a content URI or file path with MediaExtractor feeding
 * MediaCodec, averages each frame's channels down to mono and resamples to 16 kHz by dropping or
 * repeating frames. The samples are written little-endian into fixed-size direct buffers, which
 * are returned flipped for reading. Input and output buffers are handled in the same loop until
 * the decoder reports end of stream, and exceeding tope aborts with DemasiadoLargo.
 */
package es.peltetia.dicta

import android.content.Context
import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat
import android.net.Uri
import java.io.IOException
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * Convierte una fuente de sonido a muestras de 16 bits a 16 kHz en mono,
 * repartidas en trozos de tamaño fijo.
 */
object Audio {

    private const val HZ = 16000
    /**
     * 1 shl 20 = 1,048,576 bytes per chunk, which is 524,288 samples or about 32.8 s at 16 kHz.
     */
    private const val TROZO = 1 shl 20

    @JvmStatic
    @Throws(IOException::class)
    fun aTexto16k(contexto: Context, fuente: String, tope: Long): Array<ByteBuffer> {
        val extractor = MediaExtractor()
        var decodificador: MediaCodec? = null
        try {
            // Content URIs go through the Context overload; any other string is passed on as a
            // path.
            if (fuente.startsWith("content://")) {
                extractor.setDataSource(contexto, Uri.parse(fuente), null)
            } else {
                extractor.setDataSource(fuente)
            }

            var pista = -1
            // Only the first track whose MIME starts with audio/ is decoded; later tracks are
            // ignored.
            for (i in 0 until extractor.trackCount) {
                val mime = extractor.getTrackFormat(i).getString(MediaFormat.KEY_MIME)
                if (mime != null && mime.startsWith("audio/")) { pista = i; break }
            }
            if (pista == -1) throw IllegalArgumentException("sin sonido")

            extractor.selectTrack(pista)
            val formato = extractor.getTrackFormat(pista)
            decodificador = MediaCodec.createDecoderByType(formato.getString(MediaFormat.KEY_MIME)!!)
            decodificador.configure(formato, null, null, 0)
            decodificador.start()

            val trozos = ArrayList<ByteBuffer>()
            var actual = ByteBuffer.allocateDirect(TROZO).order(ByteOrder.LITTLE_ENDIAN)
            // These container values may be replaced when the decoder reports its actual output
            // format.
            var hzOrigen = formato.getInteger(MediaFormat.KEY_SAMPLE_RATE)
            var canales = formato.getInteger(MediaFormat.KEY_CHANNEL_COUNT)
            var emitidas = 0.0
            var total = 0L
            var fin = false
            var finEntrada = false
            val info = MediaCodec.BufferInfo()

            while (!fin) {
                if (!finEntrada) {
                    // The timeout is 10,000 µs. A negative result means no free buffer, and the
                    // loop moves on to drain output.
                    val entrada = decodificador.dequeueInputBuffer(10000)
                    if (entrada >= 0) {
                        val buf = decodificador.getInputBuffer(entrada)!!
                        val leidos = extractor.readSampleData(buf, 0)
                        // A negative read means no more samples, so an empty buffer carrying the
                        // end-of-stream flag tells the decoder to flush.
                        if (leidos < 0) {
                            decodificador.queueInputBuffer(entrada, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM)
                            finEntrada = true
                        } else {
                            decodificador.queueInputBuffer(entrada, 0, leidos, extractor.sampleTime, 0)
                            extractor.advance()
                        }
                    }
                }
                val salida = decodificador.dequeueOutputBuffer(info, 10000)
                if (salida == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    hzOrigen = decodificador.outputFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE)
                    canales = decodificador.outputFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT)
                } else if (salida >= 0) {
                    // Output is read as 16-bit samples in native byte order.
                    val sb = decodificador.getOutputBuffer(salida)!!.order(ByteOrder.nativeOrder()).asShortBuffer()
                    // Ratio of source rate to target rate, e.g. 44100 / 16000 = 2.75625. emitidas
                    // carries the fraction across buffers, so about one frame in 2.76 is kept;
                    // below 16 kHz a frame is repeated, e.g. twice each at 8000 Hz (0.5).
                    val avance = hzOrigen.toDouble() / HZ
                    // Frames are interleaved across channels, e.g. 4096 stereo shorts give 2048
                    // frames.
                    val imagenes = sb.remaining() / canales
                    var muestra = 0
                    while (muestra < imagenes) {
                        emitidas += 1
                        while (emitidas >= avance) {
                            emitidas -= avance
                            var suma = 0
                            // Summing into an Int avoids short overflow, e.g. 1000 and -200 sum to
                            // 800 and 400 is written.
                            for (c in 0 until canales) suma += sb.get(muestra * canales + c).toInt()
                            // A full chunk is only stored when another sample arrives, so no empty
                            // chunk is added mid-stream.
                            if (!actual.hasRemaining()) {
                                actual.flip()
                                trozos.add(actual)
                                actual = ByteBuffer.allocateDirect(TROZO).order(ByteOrder.LITTLE_ENDIAN)
                            }
                            actual.putShort((suma / canales).toShort())
                            total += 1
                            // tope counts output samples. The decoder is freed here; the finally
                            // block releases it (again, a no-op) and the extractor.
                            if (total > tope) {
                                decodificador.stop(); decodificador.release()
                                throw DemasiadoLargo()
                            }
                        }
                        muestra++
                    }
                    // The buffer is handed back only after all its frames are consumed.
                    decodificador.releaseOutputBuffer(salida, false)
                    if ((info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) fin = true
                }
            }
            decodificador.stop(); decodificador.release()
            // Flipping sets the limit to the bytes written, so the last chunk is usually partial.
            // With no decoded samples it is empty.
            actual.flip()
            trozos.add(actual)
            return trozos.toTypedArray()
        } finally {
            // Also when configuring or decoding throws, the decoder is released.
            decodificador?.release()
            extractor.release()
        }
    }

    class DemasiadoLargo : RuntimeException("largo")
}
