// Stand-in for the IntelliJ Platform: what a diff viewer shows.
package com.intellij.diff.requests

import com.intellij.diff.contents.DiffContent
import com.intellij.openapi.util.UserDataHolderBase

abstract class DiffRequest : UserDataHolderBase() {
    abstract val title: String?
    open fun onAssigned(isAssigned: Boolean) {}
}

/**
 * Unlike the platform's, this stub does not pass onAssigned on to its contents.
 */
open class SimpleDiffRequest(
    override val title: String?,
    content1: DiffContent,
    content2: DiffContent,
    title1: String?,
    title2: String?,
) : DiffRequest() {
    val contents: List<DiffContent> = listOf(content1, content2)
    val contentTitles: List<String?> = listOf(title1, title2)
}
