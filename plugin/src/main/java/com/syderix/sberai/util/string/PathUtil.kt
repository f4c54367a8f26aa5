/*
 * Gives a path relative to a root with forward slashes, or null when either input is null or
 * outside the root.
 */
package com.syderix.sberai.util.string

import java.nio.file.Path
import java.nio.file.Paths

object PathUtil {
    private fun toPath(path: String): Path {
        return Paths.get(path)
    }

    fun relativePath(root: String?, other: String?): String? {
        return if (root != null && other != null) {
            val root = toPath(root)
            val other = toPath(other)

            // startsWith compares whole name elements, so root /a does not contain /ab; equal
            // paths give an empty string.
            if (other.startsWith(root)) {
                replaceSeparator(root.relativize(other).toString()) // Generate a relative path
            } else null
        } else null
    }

    private fun replaceSeparator(path: String): String =
        path.replace('\\', '/') // Standardize to forward slashes
}
