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
    fun getUserName(): String = System.getProperty("user.name")

    @JvmStatic
    fun getUserId(): String? = prefs.get(USER_ID, null)

    /**
     * Null is ignored, so a stored id cannot be cleared this way.
     */
    @JvmStatic
    fun setUserId(value: String?) {
        value ?: return
        prefs.put(USER_ID, value)
    }

    private val prefs: Preferences
        get() = Preferences.userRoot().node(PREFS_NODE_NAME)
}
