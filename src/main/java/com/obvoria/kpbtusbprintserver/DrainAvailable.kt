package com.obvoria.kpbtusbprintserver

import java.io.InputStream

/**
 * Consume (discard) up to [maxBytes] of whatever is already buffered on [input] without ever
 * performing a blocking read: only bytes reported by [InputStream.available] are read.
 *
 * Bounding the drain by what is buffered *now* avoids consuming data that has not arrived yet,
 * and bounding by [maxBytes] caps how much a single call can discard.
 *
 * @return the number of bytes discarded (0 if none were buffered).
 */
internal fun drainAvailable(input: InputStream, maxBytes: Int = 64 * 1024): Int {
    val buf = ByteArray(1024)
    var total = 0
    while (total < maxBytes) {
        val available = input.available()
        if (available <= 0) break
        val want = minOf(available, buf.size, maxBytes - total)
        val n = input.read(buf, 0, want)
        if (n <= 0) break
        total += n
    }
    return total
}
