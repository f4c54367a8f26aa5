/*
 * Holds a compile outcome: an abort flag plus error and warning texts, printed with the arrays'
 * contents rather than their identities.
 */
package com.syderix.sberai.testgen.api.utils.run

class CompilationStatus(
    val aborted: Boolean = false,
    val errors: Array<String> = emptyArray(),
    val warnings: Array<String> = emptyArray(),
) {
    override fun toString(): String {
        return "CompilationStatus(aborted=$aborted, errors=${errors.contentToString()}, warnings=${warnings.contentToString()})"
    }
}
