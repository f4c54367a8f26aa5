/*
 * Holds a numeric major.minor.patch version, orders versions by comparing one component at a time,
 * and parses strings such as "1.2.3" or "1.2.3-rc".
 */
package com.syderix.sberai.client.util

data class SemVer(val major: Int, val minor: Int, val patch: Int): Comparable<SemVer> {
    /**
     * The first non-zero difference decides: 1.2.3 vs 1.4.0 gives major 0, then minor 2 - 4 = -2,
     * so the first is smaller.
     */
    override fun compareTo(other: SemVer): Int {
        return (major - other.major).takeIf { it != 0 }
            ?: (minor - other.minor).takeIf { it != 0 }
                ?: (patch - other.patch)
    }

    companion object {
        fun String?.asSemVer(): SemVer? {
            if (this == null) return null
            val majorEndIdx = indexOf('.')
            if (majorEndIdx >= 0) {
                val minorEndIdx = indexOf('.', majorEndIdx + 1)
                if (minorEndIdx >= 0) {
                    // a pre-release suffix after '-' is ignored
                    val preReleaseIdx = indexOf('-', minorEndIdx + 1)
                    val patchEndIdx = if (preReleaseIdx >= 0) preReleaseIdx else length
                    // -1 marks an unparsable part so that the check below rejects it.
                    val major = substring(0, majorEndIdx).toIntOrNull() ?: -1
                    val minor = substring(majorEndIdx + 1, minorEndIdx).toIntOrNull() ?: -1
                    val patch = substring(minorEndIdx + 1, patchEndIdx).toIntOrNull() ?: -1
                    if (major >= 0 && minor >= 0 && patch >= 0) {
                        return SemVer(major, minor, patch)
                    }
                }
            }
            return null
        }
    }
}
