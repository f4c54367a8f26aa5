package com.syderix.sberai.agent.utils

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.io.InputStreamReader
import java.io.Reader
import java.nio.charset.Charset
import java.nio.charset.StandardCharsets

/**
 * Detects charset for text streams
 */
class CharsetDetector {
    companion object {
        // UTF-8 BOM: EF BB BF
        private val UTF8_BOM = byteArrayOf(0xEF.toByte(), 0xBB.toByte(), 0xBF.toByte())
        // UTF-16 LE BOM: FF FE
        private val UTF16LE_BOM = byteArrayOf(0xFF.toByte(), 0xFE.toByte())
        // UTF-16 BE BOM: FE FF
        private val UTF16BE_BOM = byteArrayOf(0xFE.toByte(), 0xFF.toByte())

        /**
         * Wraps an InputStream with a Reader that detects and handles charset (BOM, UTF-8, CP866)
         * Returns a Reader that reads from the buffered data
         */
        fun wrapWithCharsetDetection(stream: InputStream): Reader {
            // Any exception while buffering or detecting falls back to a UTF-8 reader over the
            // original stream, which has already been read up to the point of failure.
            return try {
                // Buffer the entire stream to detect charset
                val buffer = ByteArrayOutputStream()
                // The whole stream is held in memory before the first character is returned, so
                // memory use grows with input size.
                stream.copyTo(buffer)
                val bytes = buffer.toByteArray()
                val bufferedStream = ByteArrayInputStream(bytes)

                // Try to detect charset from BOM
                bufferedStream.mark(bytes.size)
                val bom = ByteArray(4)
                // On empty input this reads 0 bytes, so no BOM branch matches and detection falls
                // through to the heuristic.
                val bytesRead = bufferedStream.read(bom, 0, minOf(4, bytes.size))

                val detectedCharset = when {
                    bytesRead >= 3 && bom.sliceArray(0..2).contentEquals(UTF8_BOM) -> StandardCharsets.UTF_8
                    bytesRead >= 2 && bom.sliceArray(0..1).contentEquals(UTF16LE_BOM) -> StandardCharsets.UTF_16LE
                    bytesRead >= 2 && bom.sliceArray(0..1).contentEquals(UTF16BE_BOM) -> StandardCharsets.UTF_16BE
                    else -> {
                        // No BOM - try UTF-8 validation heuristically
                        bufferedStream.reset()
                        // The heuristic sees only the first 4096 bytes from position 0, so a later
                        // non-UTF-8 section does not change the result.
                        if (isLikelyCP866(bufferedStream)) {
                            // If the runtime lacks CP866, forName throws and the catch above
                            // returns the UTF-8 fallback.
                            Charset.forName("CP866")
                        } else {
                            StandardCharsets.UTF_8
                        }
                    }
                }

                // Create reader from buffered bytes with detected charset
                InputStreamReader(ByteArrayInputStream(bytes), detectedCharset)
            } catch (e: Exception) {
                // Fallback: return reader with UTF-8
                InputStreamReader(stream, StandardCharsets.UTF_8)
            }
        }

        /**
         * A 'heuristic' method to check whether stream contains CP866. It cannot be accurate.
         * How it works:
         * - Go through the first 4096 bytes and find non-ASCII bytes
         * - If there are non-ASCII bytes, count a number of them that are impossible in UTF-8.
         * - If the number of impossible bytes is more than 30% of the number of non-ASCII bytes, we assume, that
         * stream is likely encoded with CP866.
         * @param inputStream InputStream to check
         * @return True, if stream seems to be CP866-encoded. False otherwise.
         */
        private fun isLikelyCP866(inputStream: InputStream): Boolean {
            val buffer = ByteArray(4096)
            val bytesRead = inputStream.read(buffer)
            // Empty input is never reported as CP866, so it is decoded as UTF-8.
            if (bytesRead <= 0) return false
            var invalidUtf8Count = 0
            var validAsciiCount = 0
            // This counts every non-ASCII byte, whether it is part of a valid sequence or stray.
            // For example, three valid two-byte sequences (6 bytes) plus three stray bytes give
            // 3/9 = 0.33 > 0.3, so the result is CP866.
            var highByteCount = 0

            var i = 0
            while (i < bytesRead) {
                // Kotlin bytes are signed, so masking maps them to 0..255 before the range checks.
                val b = buffer[i].toInt() and 0xFF
                when {
                    b < 0x80 -> {
                        validAsciiCount++
                        i++
                    }
                    // Check for valid UTF-8
                    b in 0xC2..0xDF -> {
                        // A lead byte whose continuation falls past the 4096-byte window counts as
                        // invalid, even if the full input continues it.
                        if (i + 1 < bytesRead) {
                            val b2 = buffer[i + 1].toInt() and 0xFF
                            if (b2 in 0x80..0xBF) {
                                highByteCount += 2
                                i += 2
                            } else {
                                // Only the lead byte is consumed. Any following bytes are judged
                                // on their own, and bare 0x80..0xBF bytes fall to the invalid
                                // branch.
                                invalidUtf8Count++
                                highByteCount++
                                i++
                            }
                        } else {
                            invalidUtf8Count++
                            highByteCount++
                            i++
                        }
                    }
                    b in 0xE0..0xEF -> {
                        if (i + 2 < bytesRead) {
                            val b2 = buffer[i + 1].toInt() and 0xFF
                            val b3 = buffer[i + 2].toInt() and 0xFF
                            if (b2 in 0x80..0xBF && b3 in 0x80..0xBF) {
                                highByteCount += 3
                                i += 3
                            } else {
                                invalidUtf8Count++
                                highByteCount++
                                i++
                            }
                        } else {
                            invalidUtf8Count++
                            highByteCount++
                            i++
                        }
                    }
                    // Lead bytes 0xC0, 0xC1 and 0xF5..0xFF match no range and are always counted
                    // as invalid.
                    b in 0xF0..0xF4 -> {
                        if (i + 3 < bytesRead) {
                            val b2 = buffer[i + 1].toInt() and 0xFF
                            val b3 = buffer[i + 2].toInt() and 0xFF
                            val b4 = buffer[i + 3].toInt() and 0xFF
                            if (b2 in 0x80..0xBF && b3 in 0x80..0xBF && b4 in 0x80..0xBF) {
                                highByteCount += 4
                                i += 4
                            } else {
                                invalidUtf8Count++
                                highByteCount++
                                i++
                            }
                        } else {
                            invalidUtf8Count++
                            highByteCount++
                            i++
                        }
                    }
                    else -> {
                        // Invalid UTF-8 sequence
                        invalidUtf8Count++
                        highByteCount++
                        i++
                    }
                }
            }

            // We need at least some high bytes to consider it CP866
            if (highByteCount == 0) return false

            // If more than 30% of non-ASCII are invalid UTF-8, likely CP866
            return invalidUtf8Count.toDouble() / highByteCount > 0.3
        }
    }
}
