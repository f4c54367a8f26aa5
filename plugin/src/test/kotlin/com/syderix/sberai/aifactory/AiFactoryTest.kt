package com.syderix.sberai.aifactory

import com.intellij.openapi.components.service
import com.syderix.sberai.Standin
import com.syderix.sberai.service.auth.AuthState
import com.syderix.sberai.service.auth.AuthStateService
import com.syderix.sberai.service.settings.AppSettingsService
import kotlin.test.Test
import kotlin.test.assertFalse

/** Connecting the AI Factory goes through the browser and back into the IDE; logging out drops it again. */
class AiFactoryTest {
    @Test
    fun `connecting brings the AI Factory models in and logging out takes them away`() {
        Standin.app(Standin.backend("backend.signin" to "auto"))
        Standin.openProject()
        Standin.await("authorised") { service<AuthStateService>().state.takeIf { it == AuthState.Authorized } }
        val settings = AppSettingsService.getInstance()
        assertFalse(settings.hasCloudModels())

        // Opens the connect page, which sends the browser back to the IDE's AI Factory callback; that refetches the config.
        service<AiFactoryRequestService>().authorize()
        Standin.await("AI Factory connected") { settings.hasCloudModels().takeIf { it } }

        service<AiFactoryRequestService>().logout()
        Standin.await("AI Factory disconnected") { (!settings.hasCloudModels()).takeIf { it } }
    }
}
