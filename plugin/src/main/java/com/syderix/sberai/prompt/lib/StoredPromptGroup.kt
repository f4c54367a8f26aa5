/*
 * Wraps a mutable list of stored prompts, serialized in XCollection v2 style and empty by default.
 */
package com.syderix.sberai.prompt.lib

import com.intellij.util.xmlb.annotations.Tag
import com.intellij.util.xmlb.annotations.XCollection

@Tag
data class StoredPromptGroup(
    @XCollection(style = XCollection.Style.v2) val prompts: MutableList<StoredPrompt> = mutableListOf()
)
