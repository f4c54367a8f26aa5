// Stand-in for the IntelliJ Platform: message boxes through JOptionPane, logged when headless.
package com.intellij.openapi.ui

import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import com.intellij.openapi.wm.WindowManager
import java.awt.Color
import java.awt.Component
import java.awt.GraphicsEnvironment
import javax.swing.JOptionPane

/**
 * When headless, this stub only logs "title: message" at info level, while the platform sends
 * headless and test-mode messages to its test dialog handler, which by default throws instead of
 * logging.
 */
object Messages {
    const val OK = 0
    const val YES = 0
    const val NO = 1
    const val CANCEL = 2
    private val log = Logger.getInstance(Messages::class.java)

    @JvmStatic fun showInfoMessage(component: Component?, message: String, title: String) = show(component, message, title, JOptionPane.INFORMATION_MESSAGE)
    @JvmStatic fun showInfoMessage(project: Project?, message: String, title: String) = show(WindowManager.getInstance().suggestParentWindow(project), message, title, JOptionPane.INFORMATION_MESSAGE)
    @JvmStatic fun showInfoMessage(message: String, title: String) = show(null, message, title, JOptionPane.INFORMATION_MESSAGE)
    @JvmStatic fun showErrorDialog(project: Project?, message: String, title: String) = show(WindowManager.getInstance().suggestParentWindow(project), message, title, JOptionPane.ERROR_MESSAGE)
    @JvmStatic fun showWarningDialog(project: Project?, message: String, title: String) = show(WindowManager.getInstance().suggestParentWindow(project), message, title, JOptionPane.WARNING_MESSAGE)

    private fun show(parent: Component?, message: String, title: String, type: Int) {
        if (GraphicsEnvironment.isHeadless()) log.info("$title: $message")
        else JOptionPane.showMessageDialog(parent, message, title, type)
    }
}

class MessageType private constructor(val popupBackground: Color) {
    companion object {
        @JvmField val INFO = MessageType(Color(0xBA, 0xEE, 0xBA))
        @JvmField val WARNING = MessageType(Color(0xF9, 0xF7, 0x8C))
        @JvmField val ERROR = MessageType(Color(0xFF, 0xC8, 0xC8))
    }
}
