// Stand-in for the IntelliJ Platform: the font of commit messages.
package com.intellij.openapi.vcs.ui

import java.awt.Font

object FontUtil {
    @JvmStatic fun getCommitMessageFont(): Font = Font(Font.MONOSPACED, Font.PLAIN, javax.swing.UIManager.getFont("Label.font")?.size ?: 13)
}
