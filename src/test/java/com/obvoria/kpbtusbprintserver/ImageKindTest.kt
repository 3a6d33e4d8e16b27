/*
 * Checks imageKind, which names an image format from the first bytes of an array, or returns null.
 * The positive cases give each format's header. The negative cases give plain text, a cut-off
 * header, a RIFF container of another kind, and two BM starts: one has a different value at offset
 * 14 and one is too short.
 */
package com.obvoria.kpbtusbprintserver

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class ImageKindTest {
    private fun bytes(vararg b: Int) = ByteArray(b.size) { b[it].toByte() }
    /**
     * ISO-8859-1 turns each char into exactly one byte, so the string becomes those same bytes.
     */
    private fun ascii(s: String) = s.toByteArray(Charsets.ISO_8859_1)

    @Test
    fun namesEachFormatFromItsLeadingBytes() {
        assertEquals("png", imageKind(bytes(0x89, 0x50, 0x4E, 0x47, 0x0D, 0x0A, 0x1A, 0x0A, 0)))
        assertEquals("jpeg", imageKind(bytes(0xFF, 0xD8, 0xFF, 0xE0)))
        assertEquals("gif", imageKind(ascii("GIF87a..")))
        assertEquals("gif", imageKind(ascii("GIF89a..")))
        assertEquals("webp", imageKind(ascii("RIFF\u0000\u0000\u0000\u0000WEBPVP8 ")))
        // "BM" plus 12 zero bytes puts the four-byte value at offset 14; 40 there passes, while 7
        // fails below.
        assertEquals("bmp", imageKind(ascii("BM") + ByteArray(12) + bytes(40, 0, 0, 0)))
    }

    @Test
    fun returnsNullForAnythingElse() {
        assertNull(imageKind(ascii("Hello printer\n")))
        assertNull(imageKind(bytes(0x89, 0x50)))
        assertNull(imageKind(ascii("RIFF\u0000\u0000\u0000\u0000WAVE")))
        assertNull(imageKind(ascii("BM") + ByteArray(12) + bytes(7, 0, 0, 0)))
        assertNull(imageKind(ascii("BM short")))
    }
}
