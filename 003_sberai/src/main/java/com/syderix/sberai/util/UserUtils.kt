package com.syderix.sberai.util

import java.util.prefs.Preferences

/**
 * UserUtils.kt
 * Property provider for user
 */
object UserUtils {
    private const val PREFS_NODE_NAME = "jarvis"
    private const val USER_ID = "user_id"

    @JvmStatic
    val userName: String by lazy { System.getProperty("user.name") }

    @JvmStatic
    var userId: String? = null
        get() = prefs.get(USER_ID, null)
        set(value) {
            // Null is ignored, so a stored id cannot be cleared through this setter.
            value ?: return
            prefs.put(USER_ID, value)
            field = value
        }

    private val prefs: Preferences
        get() = Preferences.userRoot().node(PREFS_NODE_NAME)
}
