// Stand-in for the IntelliJ Platform: highlight severities ordered by value.
package com.intellij.lang.annotation

/**
 * Equality here is identity, while the platform compares name and value.
 */
class HighlightSeverity(val name: String, val myVal: Int) : Comparable<HighlightSeverity> {
    override fun compareTo(other: HighlightSeverity) = myVal.compareTo(other.myVal)
    override fun toString() = name

    companion object {
        @JvmField val INFORMATION = HighlightSeverity("INFORMATION", 10)
        @JvmField val WEAK_WARNING = HighlightSeverity("WEAK WARNING", 200)
        @JvmField val WARNING = HighlightSeverity("WARNING", 300)
        @JvmField val GENERIC_SERVER_ERROR_OR_WARNING = HighlightSeverity("SERVER PROBLEM", 350)
        @JvmField val ERROR = HighlightSeverity("ERROR", 400)
    }
}
