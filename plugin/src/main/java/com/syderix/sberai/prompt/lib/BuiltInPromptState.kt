/*
 * Holds per-prompt user settings serialized to XML. The flags are stored as attributes and the
 * optional override text as a nested tag.
 */
package com.syderix.sberai.prompt.lib

import com.intellij.util.xmlb.annotations.Attribute
import com.intellij.util.xmlb.annotations.Tag

@Tag
data class BuiltInPromptState(
    @Attribute
    var waitForInput: Boolean = false,

    @Attribute
    var showInMenu: Boolean = true,

    @Tag
    var text: String? = null,
)
