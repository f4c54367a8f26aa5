// Stand-in for the IntelliJ Platform: the platform's icons, all blank 16x16 placeholders.
package com.intellij.icons

import java.awt.Component
import java.awt.Graphics
import javax.swing.Icon

object AllIcons {
    private class Blank : Icon {
        /**
         * Paints nothing, so every icon here shows as empty 16x16 space, unlike the platform's
         * drawn icons.
         */
        override fun paintIcon(c: Component?, g: Graphics?, x: Int, y: Int) {}
        override fun getIconWidth() = 16
        override fun getIconHeight() = 16
    }

    object Actions {
        @JvmField val AddFile: Icon = Blank()
        @JvmField val ArrowCollapse: Icon = Blank()
        @JvmField val ArrowExpand: Icon = Blank()
        @JvmField val Checked: Icon = Blank()
        @JvmField val Close: Icon = Blank()
        @JvmField val Download: Icon = Blank()
        @JvmField val Edit: Icon = Blank()
        @JvmField val Find: Icon = Blank()
        @JvmField val ListFiles: Icon = Blank()
        @JvmField val MenuPaste: Icon = Blank()
        @JvmField val MenuSaveall: Icon = Blank()
        @JvmField val More: Icon = Blank()
        @JvmField val Redo: Icon = Blank()
    }

    object Debugger { @JvmField val Console: Icon = Blank() }
    object Diff { @JvmField val Revert: Icon = Blank() }

    object FileTypes {
        @JvmField val Any_type: Icon = Blank()
        @JvmField val Custom: Icon = Blank()
    }

    object General {
        @JvmField val ArrowDown: Icon = Blank()
        @JvmField val ArrowLeft: Icon = Blank()
        @JvmField val ArrowRight: Icon = Blank()
        @JvmField val ArrowUp: Icon = Blank()
        @JvmField val Beta: Icon = Blank()
        @JvmField val ContextHelp: Icon = Blank()
        @JvmField val Error: Icon = Blank()
        @JvmField val InspectionsEye: Icon = Blank()
    }

    object Ide {
        @JvmField val ErrorPoint: Icon = Blank()
        @JvmField val Gift: Icon = Blank()
        @JvmField val UpDown: Icon = Blank()
    }

    object Toolwindows { @JvmField val ToolWindowInspection: Icon = Blank() }
    object Webreferences { @JvmField val Server: Icon = Blank() }
}
