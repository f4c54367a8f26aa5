// Stand-in for the IntelliJ Platform.
package com.intellij.openapi.keymap

import com.intellij.openapi.actionSystem.KeyboardShortcut
import com.intellij.openapi.actionSystem.Shortcut
import java.awt.event.KeyEvent
import javax.swing.KeyStroke

object KeymapUtil {
    @JvmStatic
    fun getKeystrokeText(keyStroke: KeyStroke?): String {
        keyStroke ?: return ""
        val mods = KeyEvent.getModifiersExText(keyStroke.modifiers)
        val key = KeyEvent.getKeyText(keyStroke.keyCode)
        // Joins AWT's modifier and key texts with '+', where the platform formats shortcuts per
        // OS, with symbols on macOS.
        return if (mods.isEmpty()) key else "$mods+$key"
    }

    @JvmStatic
    fun getShortcutText(shortcut: Shortcut): String = when (shortcut) {
        is KeyboardShortcut -> getKeystrokeText(shortcut.firstKeyStroke) + (shortcut.secondKeyStroke?.let { ", " + getKeystrokeText(it) } ?: "")
        else -> shortcut.toString()
    }
}
