// Stand-in for the IntelliJ Platform.
package com.intellij.ide.highlighter.custom

/**
 * Only mutable keyword sets and comment and hex markers are held, with no ignore-case flag.
 */
class SyntaxTable {
    val keywords1: MutableSet<String> = HashSet()
    val keywords2: MutableSet<String> = HashSet()
    val keywords3: MutableSet<String> = HashSet()
    val keywords4: MutableSet<String> = HashSet()
    var lineComment: String? = null
    var startComment: String? = null
    var endComment: String? = null
    var hexPrefix: String? = null
}
