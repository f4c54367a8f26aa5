package com.syderix.sberai.widget.toolWindow.chat.input

import com.intellij.openapi.util.Key
import java.awt.datatransfer.Transferable

/**
 * Attaches files pasted onto the chat input.
 *
 * Stored on the chat input editor under [EDITOR_KEY].
 */
interface ChatFilePasteHandler {
    /** True if the transferable looks like a list of files this handler could attach. */
    fun canAttachFiles(transferable: Transferable): Boolean

    /** Attempt to attach the files; returns true if it consumed the paste. */
    fun tryAttachFiles(transferable: Transferable): Boolean

    companion object {
        /**
         * The handler is stored on the chat input editor under this key and read back from it when
         * a paste happens.
         */
        val EDITOR_KEY: Key<ChatFilePasteHandler> = Key.create("GIGA_CHAT_FILE_PASTE_HANDLER")
    }
}
