/*
 * Turns a lambda into a FocusListener that runs it only when focus is lost.
 */
package com.syderix.sberai.prompt.lib.ui

import java.awt.event.FocusEvent
import java.awt.event.FocusListener

class FocusLostAdapter(val block: (FocusEvent) -> Unit) : FocusListener {
    override fun focusLost(e: FocusEvent) = block(e)

    override fun focusGained(e: FocusEvent?) {}
}
