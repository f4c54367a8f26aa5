// Stand-in for the IntelliJ Platform.
package com.intellij.notification

enum class NotificationType { IDE_UPDATE, INFORMATION, WARNING, ERROR }

enum class NotificationDisplayType { NONE, BALLOON, STICKY_BALLOON, TOOL_WINDOW }
