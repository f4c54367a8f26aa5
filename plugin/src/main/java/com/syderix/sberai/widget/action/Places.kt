/*
 * Holds string constants for action places; at present only the chat place.
 */
package com.syderix.sberai.widget.action

internal class Places {
    companion object {
        const val CHAT = "chat"
    }
}
