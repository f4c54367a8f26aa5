package com.syderix.sberai.widget.toolWindow.chat.input

import java.util.EventListener

/** Told the context entries the next message will carry, whenever they change. */
fun interface ContextFilesListener : EventListener {
    fun onContextFilesChanged(files: List<ContextFile>)
}
