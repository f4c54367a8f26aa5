package com.syderix.sberai.widget.toolWindow.chat.component

/**
 * File-private, so only this file can read it.
 */
private const val ROW_HEIGHT = 24
