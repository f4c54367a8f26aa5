// Stand-in for the IntelliJ Platform: keyboard shortcuts.
package com.intellij.openapi.actionSystem

import javax.swing.KeyStroke

abstract class Shortcut

class KeyboardShortcut(val firstKeyStroke: KeyStroke, val secondKeyStroke: KeyStroke?) : Shortcut() {
    override fun toString(): String = firstKeyStroke.toString()
}

interface ShortcutSet {
    val shortcuts: Array<Shortcut>
}

class CustomShortcutSet(vararg shortcuts: Shortcut) : ShortcutSet {
    override val shortcuts: Array<Shortcut> = arrayOf(*shortcuts)

    constructor(keyStroke: KeyStroke) : this(KeyboardShortcut(keyStroke, null))

    companion object {
        /** Parses shortcuts like "shift TAB" or "control N, meta N" (KeyStroke syntax, comma-separated). */
        @JvmStatic
        fun fromString(keyboardShortcuts: String): CustomShortcutSet =
            CustomShortcutSet(*keyboardShortcuts.split(',').mapNotNull { KeyStroke.getKeyStroke(it.trim())?.let { k -> KeyboardShortcut(k, null) } }.toTypedArray())
    }
}
