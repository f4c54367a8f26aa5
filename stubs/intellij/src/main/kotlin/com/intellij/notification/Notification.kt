// Stand-in for the IntelliJ Platform: a notification with a title, text and actions.
package com.intellij.notification

import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.project.DumbAwareAction
import com.intellij.openapi.project.Project
import java.util.concurrent.CopyOnWriteArrayList
import java.util.function.BiConsumer
import javax.swing.Icon

open class Notification(val groupId: String, title: String, content: String, val type: NotificationType) {
    constructor(groupId: String, content: String, type: NotificationType) : this(groupId, "", content, type)

    var title: String = title
    var content: String = content
    var icon: Icon? = null
    val actions: MutableList<AnAction> = CopyOnWriteArrayList()
    @Volatile var isExpired: Boolean = false
        private set
    private val whenExpired = CopyOnWriteArrayList<Runnable>()

    /**
     * Unlike the platform, which keeps a separate subtitle, this joins the non-null title and
     * subtitle with a space.
     */
    fun setTitle(title: String?, subtitle: String?): Notification = apply { this.title = listOfNotNull(title, subtitle).joinToString(" ") }
    fun addAction(action: AnAction): Notification = apply { actions.add(action) }
    fun addActions(actions: Collection<AnAction>): Notification = apply { this.actions.addAll(actions) }
    fun whenExpired(runnable: Runnable): Notification = apply { whenExpired.add(runnable) }

    fun notify(project: Project?) = Notifications.Bus.notify(this, project)

    fun expire() {
        if (isExpired) return
        isExpired = true
        whenExpired.forEach { it.run() }
    }

    override fun toString() = "Notification[$groupId, $type]: $title: $content"
}

abstract class NotificationAction(text: String?) : DumbAwareAction(text) {
    abstract fun actionPerformed(e: AnActionEvent, notification: Notification)

    /**
     * The platform takes the notification from the event's data, but here only current supplies
     * it, set when a balloon button is clicked.
     */
    override fun actionPerformed(e: AnActionEvent) {
        val n = current ?: return
        actionPerformed(e, n)
    }

    internal var current: Notification? = null

    companion object {
        @JvmStatic
        fun create(text: String, action: BiConsumer<in AnActionEvent, in Notification>): NotificationAction = object : NotificationAction(text) {
            override fun actionPerformed(e: AnActionEvent, notification: Notification) = action.accept(e, notification)
        }

        @JvmStatic
        fun createSimple(text: String, action: Runnable): AnAction = create(text) { _, _ -> action.run() }

        @JvmStatic
        fun createSimpleExpiring(text: String, action: Runnable): AnAction = create(text) { _, n -> n.expire(); action.run() }
    }
}
