// Stand-in for the IntelliJ Platform: a dotted name.
package com.intellij.psi.util

class QualifiedName private constructor(val components: List<String>) {
    override fun toString() = components.joinToString(".")

    companion object {
        @JvmStatic fun fromDottedString(refName: String) = QualifiedName(refName.split('.'))
    }
}
