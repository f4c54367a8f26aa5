package com.syderix.sberai.util

import com.fasterxml.jackson.module.kotlin.readValue
import java.nio.file.Files
import java.nio.file.Path

/**
 * JSON Lines files: a header object on the first line, then one item per line.
 */
object JsonLinesUtils {

    /**
     * Returns null when the file does not exist; blank lines are skipped. With [headerOnly] only
     * the first line is read and the item list is empty. Parse errors are thrown.
     */
    inline fun <reified H, reified T> tryLoadJsonLines(file: Path, headerOnly: Boolean = false): Pair<H, List<T>>? {
        if (!Files.exists(file)) return null
        val mapper = ObjectMapperUtils.bigObjectMapper
        Files.newBufferedReader(file).use { reader ->
            val header: H = mapper.readValue(reader.readLine() ?: return null)
            if (headerOnly) return header to emptyList()
            val items = reader.lineSequence().filter(String::isNotBlank).map { mapper.readValue<T>(it) }.toList()
            return header to items
        }
    }

    /** Writes the header and the items, replacing the file; parent directories are created. */
    fun saveJsonLines(file: Path, header: Any, items: List<*>) {
        val mapper = ObjectMapperUtils.bigObjectMapper
        file.parent?.let { Files.createDirectories(it) }
        Files.newBufferedWriter(file).use { writer ->
            writer.write(mapper.writeValueAsString(header))
            writer.newLine()
            for (item in items) {
                writer.write(mapper.writeValueAsString(item))
                writer.newLine()
            }
        }
    }
}
