package es.peltetia.dicta

import java.io.InputStream

/**
 * Stream cuyo comienzo (`prefixLength` bytes) no está en `body`: skip()
 * consume primero ese prefijo sin tocar `body`; las lecturas van
 * directamente a `body`.
 */
internal class SkippedPrefixInputStream(
    prefixLength: Long,
    private val body: InputStream,
) : InputStream() {
    private var prefixRemaining = prefixLength

    override fun available(): Int {
        val extra = body.available().toLong()
        val total = prefixRemaining + extra
        return if (total > Int.MAX_VALUE) 0 else total.toInt()
    }

    override fun skip(n: Long): Long {
        if (n <= 0) return 0
        if (prefixRemaining == 0L) return body.skip(n)
        val toSkip = minOf(n, prefixRemaining, Int.MAX_VALUE.toLong())
        prefixRemaining -= toSkip
        return toSkip
    }

    override fun read(): Int = body.read()

    override fun read(b: ByteArray, off: Int, len: Int): Int =
        body.read(b, off, len)

    override fun close() = body.close()
}
