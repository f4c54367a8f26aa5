// Stand-in for the IntelliJ Platform.
package com.intellij.notification.impl

interface NotificationFullContent

class NotificationsConfigurationImpl private constructor() {
    @JvmField var SYSTEM_NOTIFICATIONS: Boolean = false

    companion object {
        /**
         * One shared in-memory instance, not a persisted setting.
         */
        private val instance = NotificationsConfigurationImpl()
        @JvmStatic fun getInstanceImpl(): NotificationsConfigurationImpl = instance
    }
}
