// Stand-in for the IntelliJ Platform (Kotlin plug-in): names and qualified names.
package org.jetbrains.kotlin.name

class Name private constructor(private val name: String) {
    fun asString(): String = name
    override fun toString() = name

    companion object {
        @JvmStatic fun identifier(name: String) = Name(name)
    }
}

class FqName(private val fqName: String) {
    fun asString(): String = fqName
    override fun toString() = fqName
}
