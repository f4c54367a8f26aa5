/*
 * Identifies PNG, JPEG, GIF, WebP and BMP images by their leading signature bytes and reads width
 * and height straight from header fields, and separately checks a MIME type against a provider's
 * declared format list. read buffers a 32-byte prefix and picks a parser by signature. Every
 * parser except JPEG works only on that prefix; JPEG walks marker segments over a stream rebuilt
 * from the prefix plus the rest of the input. Small big- and little-endian helpers decode the
 * fields, masking each byte to unsigned first. A header that is too short or does not match yields
 * null.
 */
package com.syderix.sberai.widget.toolWindow.chat.util

import java.io.ByteArrayInputStream
import java.io.InputStream
import java.io.SequenceInputStream
import java.util.Locale
import kotlin.math.abs

object ImageHeaders {
    const val MIME_PNG = "image/png"
    const val MIME_JPEG = "image/jpeg"
    const val MIME_GIF = "image/gif"
    const val MIME_WEBP = "image/webp"
    const val MIME_BMP = "image/bmp"

    // Alternative spelling of image/jpeg that some format lists use.
    const val MIME_JPEG_ALIAS = "image/jpg"

    data class Info(val mimeType: String, val width: Int, val height: Int)

    /**
     * Reads image dimensions and format from a stream positioned at its start.
     * Parses container headers only; the pixel data is never decoded. Does not
     * close the stream.
     */
    fun read(input: InputStream): Info? {
        val prefix = readAtMost(input, PREFIX_BYTES)
        return when {
            prefix.startsWith(PNG_MAGIC) -> readPngInfo(prefix)
            // JPEG dimensions can sit well past the prefix, so the bytes already read are put back
            // in front of the remaining input and the parser starts again from the first byte.
            prefix.startsWith(JPEG_MAGIC) -> readJpegInfo(SequenceInputStream(ByteArrayInputStream(prefix), input))
            prefix.startsWith(GIF_MAGIC) -> readGifInfo(prefix)
            // WebP needs two checks, RIFF at offset 0 and WEBP at offset 8, so it goes through
            // isWebP rather than a single prefix match.
            prefix.isWebP() -> readWebPInfo(prefix)
            prefix.startsWith(BMP_MAGIC) -> readBmpInfo(prefix)
            else -> null
        }
    }

    /**
     * Decides whether [mimeType] is accepted by a provider declaring [supportedFormats].
     * The declared formats are compared case-insensitively, and image/jpeg is also
     * accepted when only the image/jpg alias is declared.
     */
    fun isSupported(mimeType: String, supportedFormats: Collection<String>): Boolean {
        // Only the declared formats are lowercased, not mimeType, so the caller must pass a
        // lowercase type such as the MIME_ constants; declared IMAGE/JPG becomes image/jpg, which
        // then admits image/jpeg through the alias check.
        val formats = supportedFormats.map { it.lowercase(Locale.ROOT) }
        if (formats.contains(mimeType)) return true
        return mimeType == MIME_JPEG && formats.contains(MIME_JPEG_ALIAS)
    }

    /**
     * The deepest fixed offset any prefix parser reads is byte 29, in the WebP VP8 and VP8X
     * branches, which fits in this prefix.
     */
    private const val PREFIX_BYTES = 32
    /**
     * Caps how many markers the JPEG scan examines, standalone ones included, before it gives up
     * with null.
     */
    private const val MAX_JPEG_SEGMENTS = 1024
    private const val BMP_CORE_HEADER_SIZE = 12

    private val PNG_MAGIC = byteArrayOf(0x89.toByte(), 0x50, 0x4E, 0x47, 0x0D, 0x0A, 0x1A, 0x0A)
    private val PNG_IHDR = "IHDR".toByteArray(Charsets.US_ASCII)
    private val JPEG_MAGIC = byteArrayOf(0xFF.toByte(), 0xD8.toByte(), 0xFF.toByte())
    private val GIF_MAGIC = "GIF8".toByteArray(Charsets.US_ASCII)
    private val RIFF_MAGIC = "RIFF".toByteArray(Charsets.US_ASCII)
    private val WEBP_MAGIC = "WEBP".toByteArray(Charsets.US_ASCII)
    private val WEBP_VP8 = "VP8 ".toByteArray(Charsets.US_ASCII)
    private val WEBP_VP8L = "VP8L".toByteArray(Charsets.US_ASCII)
    private val WEBP_VP8X = "VP8X".toByteArray(Charsets.US_ASCII)
    private val WEBP_VP8_SYNC = byteArrayOf(0x9D.toByte(), 0x01, 0x2A)
    private const val WEBP_VP8L_SIGNATURE: Byte = 0x2F
    private val BMP_MAGIC = "BM".toByteArray(Charsets.US_ASCII)

    // 0xC4/0xC8/0xCC share the SOF marker range but are not frame headers.
    private val JPEG_SOF_MARKERS = (0xC0..0xCF).toSet() - setOf(0xC4, 0xC8, 0xCC)

    // TEM, RSTn, SOI, EOI carry no segment length.
    private val JPEG_STANDALONE_MARKERS = (0xD0..0xD7).toSet() + setOf(0x01, 0xD8, 0xD9)
    /**
     * Compared against the first two bytes read as one big-endian value, so FF D8 gives 0xFFD8.
     */
    private const val JPEG_SOI = 0xFFD8
    private const val JPEG_SOS = 0xDA

    private fun readPngInfo(bytes: ByteArray): Info? {
        // Needs 24 bytes: the IHDR chunk type at offset 12, then big-endian width at 16 and height
        // at 20.
        if (bytes.size < 24 || !bytes.regionMatches(12, PNG_IHDR)) return null
        return Info(MIME_PNG, beInt(bytes, 16), beInt(bytes, 20))
    }

    private fun readGifInfo(bytes: ByteArray): Info? {
        if (bytes.size < 10) return null
        // Little-endian 16-bit width at offset 6 and height at offset 8, so 10 bytes are enough.
        return Info(MIME_GIF, leShort(bytes, 6), leShort(bytes, 8))
    }

    private fun readWebPInfo(bytes: ByteArray): Info? = when {
        bytes.regionMatches(12, WEBP_VP8) -> {
            // Needs the three-byte sync code at 23; the masks keep the low 14 bits of each 16-bit
            // field, so bytes 80 C2 give 0xC280, masked to 0x0280 = 640.
            if (bytes.size < 30 || !bytes.regionMatches(23, WEBP_VP8_SYNC)) {
                null
            } else {
                Info(
                    MIME_WEBP,
                    leShort(bytes, 26) and 0x3FFF,
                    leShort(bytes, 28) and 0x3FFF,
                )
            }
        }

        bytes.regionMatches(12, WEBP_VP8L) -> {
            if (bytes.size < 25 || bytes[20] != WEBP_VP8L_SIGNATURE) {
                null
            } else {
                // One little-endian word after the signature byte holds both sizes minus one: bits
                // 0-13 are width-1 and bits 14-27 height-1, so a stored 639 in the low field gives
                // width 640.
                val bits = leInt(bytes, 21)
                Info(MIME_WEBP, (bits and 0x3FFF) + 1, ((bits ushr 14) and 0x3FFF) + 1)
            }
        }

        bytes.regionMatches(12, WEBP_VP8X) -> {
            // Width-1 and height-1 are 24-bit little-endian fields at 24 and 27, ending at byte
            // 29, hence the 30-byte minimum; a stored 0 means 1 pixel.
            if (bytes.size < 30) {
                null
            } else {
                Info(
                    MIME_WEBP,
                    1 + leInt24(bytes, 24),
                    1 + leInt24(bytes, 27),
                )
            }
        }

        else -> null
    }

    private fun readBmpInfo(bytes: ByteArray): Info? {
        if (bytes.size < 26) return null
        // The header size at offset 14 picks the layout: 12 means 16-bit fields at 18 and 20, any
        // other value 32-bit fields at 18 and 22.
        val headerSize = leInt(bytes, 14)
        val (width, height) = if (headerSize == BMP_CORE_HEADER_SIZE) {
            leShort(bytes, 18) to leShort(bytes, 20)
        } else {
            // The height field may be negative, so only its magnitude is reported; -480 gives 480.
            leInt(bytes, 18) to abs(leInt(bytes, 22))
        }
        return Info(MIME_BMP, width, height)
    }

    // SOF dimension fields follow the segment length: precision(1), height(2), width(2).
    private fun readJpegInfo(input: InputStream): Info? {
        // readShort gives null at end of stream, which also fails this comparison.
        if (readShort(input) != JPEG_SOI) return null
        // Each iteration handles one marker; return@repeat acts as continue, and using up every
        // iteration ends with null.
        repeat(MAX_JPEG_SEGMENTS) {
            // Skip to the next 0xFF prefix, then past any 0xFF fill bytes.
            var next = readByte(input) ?: return null
            while (next != 0xFF) next = readByte(input) ?: return null
            var marker = readByte(input) ?: return null
            while (marker == 0xFF) marker = readByte(input) ?: return null
            if (marker == JPEG_SOS) return null // entropy-coded data starts, no SOF found
            // Standalone markers carry no length field, so the scan resumes right after the marker
            // byte.
            if (marker in JPEG_STANDALONE_MARKERS) return@repeat
            val length = readShort(input) ?: return null
            // The length counts its own two bytes, so a value below 2 is malformed and length - 2
            // bytes remain in the segment.
            if (length < 2) return null
            if (marker in JPEG_SOF_MARKERS) {
                // Only the first five body bytes are needed, so the rest of the segment is left
                // unread.
                val body = readAtMost(input, 5)
                if (body.size < 5) return null
                return Info(
                    MIME_JPEG,
                    beShort(body, 3),
                    beShort(body, 1),
                )
            }
            // Skipping the whole body keeps 0xFF bytes inside segment data from being read as
            // markers.
            if (!skipFully(input, length - 2L)) return null
        }
        return null
    }

    private fun ByteArray.isWebP(): Boolean =
        size >= 12 && startsWith(RIFF_MAGIC) && regionMatches(8, WEBP_MAGIC)

    private fun ByteArray.startsWith(prefix: ByteArray): Boolean = regionMatches(0, prefix)

    private fun ByteArray.regionMatches(offset: Int, expected: ByteArray): Boolean {
        // An out-of-range region reports false instead of throwing, so callers can test offsets on
        // a short prefix without checking its size first.
        if (size < offset + expected.size) return false
        return expected.indices.all { this[offset + it] == expected[it] }
    }

    // Reads up to [count] bytes, returning a shorter array only at end of stream.
    private fun readAtMost(input: InputStream, count: Int): ByteArray {
        val out = ByteArray(count)
        var filled = 0
        // Partial reads accumulate; only -1 from read ends the loop early, and the array is then
        // trimmed to the bytes filled.
        while (filled < count) {
            val read = input.read(out, filled, count - filled)
            if (read < 0) break
            filled += read
        }
        return if (filled == count) out else out.copyOf(filled)
    }

    // InputStream.skip may skip nothing; in that case a single byte is read
    // instead so that end of stream is detected.
    private fun skipFully(input: InputStream, count: Long): Boolean {
        // Returns false only when the stream ends before count bytes are passed; a count of zero
        // or less returns true at once.
        var remaining = count
        while (remaining > 0) {
            val skipped = input.skip(remaining)
            if (skipped <= 0) {
                if (readByte(input) == null) return false
                remaining--
            } else {
                remaining -= skipped
            }
        }
        return true
    }

    private fun readByte(input: InputStream): Int? {
        val value = input.read()
        // read gives 0-255, or -1 at end of stream; mapping -1 to null lets callers chain with ?:
        // return null.
        return if (value < 0) null else value
    }

    private fun readShort(input: InputStream): Int? {
        val high = readByte(input) ?: return null
        val low = readByte(input) ?: return null
        // Big-endian, high byte first: 0xFF then 0xC0 gives 0xFFC0.
        return (high shl 8) or low
    }

    /**
     * Kotlin bytes are signed, so masking turns -1 into 255; without it, shifting and or-ing would
     * spread sign bits into the higher positions.
     */
    private fun byteAt(bytes: ByteArray, index: Int): Int = bytes[index].toInt() and 0xFF

    private fun beShort(bytes: ByteArray, offset: Int): Int =
        (byteAt(bytes, offset) shl 8) or byteAt(bytes, offset + 1)

    private fun beInt(bytes: ByteArray, offset: Int): Int =
        (byteAt(bytes, offset) shl 24) or
            (byteAt(bytes, offset + 1) shl 16) or
            (byteAt(bytes, offset + 2) shl 8) or
            byteAt(bytes, offset + 3)

    private fun leShort(bytes: ByteArray, offset: Int): Int =
        byteAt(bytes, offset) or (byteAt(bytes, offset + 1) shl 8)

    /**
     * Only three bytes are combined, so the result always lies between 0 and 16777215.
     */
    private fun leInt24(bytes: ByteArray, offset: Int): Int =
        byteAt(bytes, offset) or (byteAt(bytes, offset + 1) shl 8) or
            (byteAt(bytes, offset + 2) shl 16)

    /**
     * A top byte of 0x80 or more makes the result negative, which is why readBmpInfo takes the
     * magnitude of the height.
     */
    private fun leInt(bytes: ByteArray, offset: Int): Int =
        byteAt(bytes, offset) or
            (byteAt(bytes, offset + 1) shl 8) or
            (byteAt(bytes, offset + 2) shl 16) or
            (byteAt(bytes, offset + 3) shl 24)
}
