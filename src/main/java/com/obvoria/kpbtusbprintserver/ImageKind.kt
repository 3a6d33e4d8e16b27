package com.obvoria.kpbtusbprintserver

/**
 * Identify an image format from its leading magic bytes.
 *
 * Returns a format key (e.g. `png`, `gif`, `bmp`) or null for anything that isn't a recognised
 * raster. Every branch requires a magic-byte match at the start of the data.
 */
fun imageKind(data: ByteArray): String? {
    fun byte(i: Int): Int = if (i < data.size) data[i].toInt() and 0xff else -1
    fun ascii(offset: Int, text: String): Boolean =
        text.indices.all { byte(offset + it) == text[it].code }

    return when {
        ascii(0, "\u0089PNG\r\n\u001a\n") -> "png"
        // JPEG: FF D8 FF (SOI + first marker)
        byte(0) == 0xFF && byte(1) == 0xD8 && byte(2) == 0xFF -> "jpeg"
        ascii(0, "GIF87a") || ascii(0, "GIF89a") -> "gif"
        ascii(0, "RIFF") && ascii(8, "WEBP") -> "webp"
        // BMP: signature at 0, with a plausible DIB header size (12/40/52/56/64/108/124) at byte 14
        ascii(0, "BM") && data.size >= 18 && byte(14) in setOf(12, 40, 52, 56, 64, 108, 124) &&
            byte(15) == 0 && byte(16) == 0 && byte(17) == 0 -> "bmp"
        else -> null
    }
}
