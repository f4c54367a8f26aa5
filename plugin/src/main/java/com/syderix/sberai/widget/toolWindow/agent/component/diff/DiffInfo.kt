/*
 * Records one open diff: the request and dialog window used to close it, plus the content to write
 * on acceptance.
 */
package com.syderix.sberai.widget.toolWindow.agent.component.diff

import com.intellij.diff.requests.DiffRequest
import com.intellij.openapi.ui.WindowWrapper

data class DiffInfo(
    val filePath: String,
    val diffRequest: DiffRequest,
    val newContent: String,
    val isNewFile: Boolean,
    val windowWrapper: WindowWrapper? = null
)
