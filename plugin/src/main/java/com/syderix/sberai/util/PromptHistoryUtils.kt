package com.syderix.sberai.util

import com.syderix.sberai.widget.toolWindow.chat.PromptHistory
import javax.swing.JComponent

object PromptHistoryUtils {

    /**
     * Client-property key shared by set and get, so each component carries at most one history.
     */
    private const val KEY = "PromptHistory"

    /** Set prompt history to JComponent  */
    operator fun set(component: JComponent, history: PromptHistory) {
        component.putClientProperty(KEY, history)
    }

    /** @return prompt history of JComponent
     */
    fun get(component: JComponent): PromptHistory? {
        // Returns null when nothing was stored; a value of another type under this key makes the
        // cast throw.
        return component.getClientProperty(KEY) as PromptHistory?
    }

}
