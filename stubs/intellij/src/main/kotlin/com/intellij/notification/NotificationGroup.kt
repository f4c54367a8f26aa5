// Stand-in for the IntelliJ Platform: notification groups come from the plug-in's plugin.xml
// (`notificationGroup` extensions); an unknown id gets a balloon group.
package com.intellij.notification

import com.intellij.openapi.components.service
import com.intellij.standin.PluginXml
import java.util.concurrent.ConcurrentHashMap

class NotificationGroup(val displayId: String, val displayType: NotificationDisplayType, val isLogByDefault: Boolean = true) {
    fun createNotification(content: String, type: NotificationType): Notification = Notification(displayId, content, type)
    fun createNotification(title: String, content: String, type: NotificationType): Notification = Notification(displayId, title, content, type)
}

open class NotificationGroupManager {
    private val groups = ConcurrentHashMap<String, NotificationGroup>()

    init {
        for (e in PluginXml.instance.extensions("com.intellij.notificationGroup")) {
            val id = e["id"] ?: continue
            val type = runCatching { NotificationDisplayType.valueOf(e["displayType"].orEmpty()) }.getOrDefault(NotificationDisplayType.BALLOON)
            groups[id] = NotificationGroup(id, type, e["isLogByDefault"] != "false")
        }
    }

    /**
     * Unlike the platform, looking up an unknown id also registers it, so isGroupRegistered
     * returns true for it afterwards.
     */
    fun getNotificationGroup(groupId: String): NotificationGroup =
        groups.getOrPut(groupId) { NotificationGroup(groupId, NotificationDisplayType.BALLOON) }

    fun isGroupRegistered(groupId: String): Boolean = groups.containsKey(groupId)

    companion object {
        @JvmStatic fun getInstance(): NotificationGroupManager = service()
    }
}
