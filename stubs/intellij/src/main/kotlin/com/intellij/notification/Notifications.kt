// Stand-in for the IntelliJ Platform: a notification is logged, and with a display it shows as a plain
// balloon-like window in the lower right corner of the screen.
package com.intellij.notification

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import com.intellij.standin.UiData
import java.awt.BorderLayout
import java.awt.FlowLayout
import java.awt.GraphicsEnvironment
import java.awt.Toolkit
import javax.swing.BorderFactory
import javax.swing.JButton
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.JWindow
import javax.swing.SwingUtilities
import javax.swing.Timer

interface Notifications {
    fun notify(notification: Notification) {}

    companion object {
        @JvmField val TOPIC: com.intellij.util.messages.Topic<Notifications> = com.intellij.util.messages.Topic.create("Notifications", Notifications::class.java)
    }

    object Bus {
        private val log = Logger.getInstance(Notifications::class.java)

        @JvmStatic
        @JvmOverloads
        fun notify(notification: Notification, project: Project? = null) {
            // An empty title drops the leading separator, so title "" and content "Saved" give
            // "Saved".
            val text = "${notification.title}: ${notification.content}".removePrefix(": ")
            when (notification.type) {
                NotificationType.ERROR, NotificationType.WARNING -> log.warn("[${notification.groupId}] $text")
                else -> log.info("[${notification.groupId}] $text")
            }
            ApplicationManager.getApplication().messageBus.syncPublisher(TOPIC).notify(notification)
            val group = NotificationGroupManager.getInstance().getNotificationGroup(notification.groupId)
            if (group.displayType == NotificationDisplayType.NONE || GraphicsEnvironment.isHeadless() ||
                ApplicationManager.getApplication().isHeadlessEnvironment
            ) return
            // Only STICKY_BALLOON stays until it is closed; BALLOON and TOOL_WINDOW groups both
            // get a balloon that closes after 10 seconds.
            SwingUtilities.invokeLater { show(notification, project, group.displayType == NotificationDisplayType.STICKY_BALLOON) }
        }

        private fun show(n: Notification, project: Project?, sticky: Boolean) {
            if (n.isExpired) return
            val window = JWindow()
            n.whenExpired { SwingUtilities.invokeLater { window.dispose() } }
            val html = "<html><b>${esc(n.title)}</b><br>${n.content}</html>"
            val buttons = JPanel(FlowLayout(FlowLayout.LEFT))
            for (a in n.actions) {
                buttons.add(JButton(a.templatePresentation.text).apply {
                    addActionListener {
                        (a as? NotificationAction)?.current = n
                        UiData.perform(a, UiData.dataContext(project), "Notification")
                    }
                })
            }
            buttons.add(JButton("×").apply { addActionListener { n.expire(); window.dispose() } })
            window.contentPane = JPanel(BorderLayout(4, 4)).apply {
                border = BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(java.awt.Color.GRAY), BorderFactory.createEmptyBorder(8, 8, 8, 8))
                add(JLabel(html, n.icon, JLabel.LEFT), BorderLayout.CENTER)
                add(buttons, BorderLayout.SOUTH)
            }
            window.pack()
            // Width is capped at 420 pixels, and height keeps the packed value.
            window.setSize(minOf(window.width, 420), window.height)
            val screen = Toolkit.getDefaultToolkit().screenSize
            window.setLocation(screen.width - window.width - 16, screen.height - window.height - 48)
            window.isAlwaysOnTop = true
            window.isVisible = true
            if (!sticky) Timer(10_000) { window.dispose() }.apply { isRepeats = false }.start()
        }

        private fun esc(s: String) = s.replace("&", "&amp;").replace("<", "&lt;")
    }
}
