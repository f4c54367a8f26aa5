/*
 * Holds one prompt for IntelliJ XML serialization, with its name and flags as attributes and its
 * text as a child tag.
 */
package com.syderix.sberai.prompt.lib

import com.intellij.util.xmlb.annotations.Attribute
import com.intellij.util.xmlb.annotations.Tag

@Tag
data class StoredPrompt(
    @Attribute var name: String = "",
    @Tag var text: String = "",

    @Attribute var waitForInput: Boolean = true,
    @Attribute var showInMenu: Boolean = true
)
