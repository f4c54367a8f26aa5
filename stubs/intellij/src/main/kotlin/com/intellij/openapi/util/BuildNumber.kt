// Stand-in for the IntelliJ Platform.
package com.intellij.openapi.util

class BuildNumber(val productCode: String, val baselineVersion: Int, vararg val components: Int) : Comparable<BuildNumber> {
    private fun all() = intArrayOf(baselineVersion, *components)
    fun asStringWithoutProductCode(): String = all().joinToString(".")
    fun asString(): String = if (productCode.isEmpty()) asStringWithoutProductCode() else "$productCode-${asStringWithoutProductCode()}"
    override fun compareTo(other: BuildNumber): Int {
        val a = all(); val b = other.all()
        for (i in 0 until maxOf(a.size, b.size)) (a.getOrElse(i) { 0 } - b.getOrElse(i) { 0 }).let { if (it != 0) return it }
        return 0
    }
    override fun toString() = asString()

    companion object {
        @JvmStatic fun fromString(version: String): BuildNumber? {
            val code = version.substringBefore('-', "")
            // Any part that is not an integer makes this return null, including the SNAPSHOT or *
            // components that the platform's parser accepts.
            val nums = version.substringAfter('-').split('.').map { it.toIntOrNull() ?: return null }
            return if (nums.isEmpty()) null else BuildNumber(code, nums[0], *nums.drop(1).toIntArray())
        }
    }
}
