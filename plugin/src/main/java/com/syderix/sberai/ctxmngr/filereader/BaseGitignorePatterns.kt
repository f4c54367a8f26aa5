/*
 * Holds default gitignore-style patterns as one newline-separated string, with the shared
 * indentation removed by trimIndent.
 */
package com.syderix.sberai.ctxmngr.filereader

/**
 * Holds base gitignore patterns
 */
object BaseGitignorePatterns {
    val DEFAULT_PATTERNS = """
        **/.vscode/
        **/.cache/
        **/.idea/
        **/.gradle/
        **/target/
        **/build/
        */.*
        *~*
        *.i*86
        *.tar.*
        """.trimIndent()
}
