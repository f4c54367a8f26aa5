/*
 * Checks that a notification carried in the fetched config reaches the user. With a daily limit of
 * 100 and today's tokens spent, an explicit settings fetch must produce a shown error notification
 * titled "Token limit" that mentions tokens today.
 */
package com.syderix.sberai.notifications

import com.intellij.notification.NotificationType
import com.syderix.sberai.Standin
import com.syderix.sberai.service.settings.AppSettingsService
import kotlin.test.Test
import kotlin.test.assertContains
import kotlin.test.assertEquals

/** Notifications the backend puts into the config document are shown to the user. */
class ServerNotificationsTest {
    @Test
    fun `a notification in the fetched config is shown with its title and type`() {
        val config = Standin.backend("backend.signin" to "auto", "backend.dailyTokenLimit" to "100")
        val shown = Standin.app(config)
        Standin.openProject()
        Standin.spendTokens(config)

        // The fetch comes after the spending, so the config is read with the limit already used
        // up.
        AppSettingsService.getInstance().fetchSettingsAsync()

        val notice = Standin.await("server notification shown") { shown.firstOrNull { it.title == "Token limit" } }
        assertEquals(NotificationType.ERROR, notice.type)
        assertContains(notice.content, "tokens today")
    }
}
