/*
 * Builds the TellaVanClient used by the plugin, wiring in a shared configuration provider, one
 * EventNotifier per client, an event callback and a logger wrapper. When the on-prem feature is
 * on, the callback turns license and limit events into warning notifications. It routes user id,
 * sign-in and token events into UserUtils, AppUrls and the given AuthStateService. Loggers handed
 * out by the client are wrapped first in NotifyingLoggerService with the same notifier, then in
 * EnrichingLoggerService.
 */
package com.syderix.sberai.api

import com.syderix.sberai.api.impl.ClientConfigurationProviderImpl
import com.syderix.sberai.client.TellaVanClient
import com.syderix.sberai.client.SignInUpdate
import com.syderix.sberai.client.TokenObtained
import com.syderix.sberai.client.UserNotification
import com.syderix.sberai.client.UserPropertyUpdate
import com.syderix.sberai.client.impl.ClientConfigurationProvider
import com.syderix.sberai.client.impl.createTellaVanClient
import com.syderix.sberai.service.auth.AuthEvent
import com.syderix.sberai.service.auth.AuthStateService
import com.syderix.sberai.service.logging.EnrichingLoggerService
import com.syderix.sberai.service.logging.NotifyingLoggerService
import com.syderix.sberai.service.notification.EventNotifier
import com.syderix.sberai.service.notification.error.PluginWarningNotification
import com.syderix.sberai.service.settings.AppUrls
import com.syderix.sberai.service.settings.model.Feature
import com.syderix.sberai.util.UserUtils
import com.syderix.sberai.widget.TellaVanBundle

/**
 * Default [TellaVanClient] preconfiguration.
 */
internal object TellaVanClientBootstrap {

    /**
     * One provider instance shared by every client this object creates.
     */
    val provider: ClientConfigurationProvider = ClientConfigurationProviderImpl()

    private fun clientConfigurationProvider(): ClientConfigurationProvider = provider

    fun createClient(authState: AuthStateService): TellaVanClient {
        // Shared by the client and the notifying logger wrapper built below.
        val notifier = EventNotifier()

        return createTellaVanClient(
            clientConfigurationProvider(),
            notifier,
            { clientEvent ->
                if (clientEvent in listOf(
                        UserNotification.LicenseIsNotActive, UserNotification.LimitReached,
                        UserNotification.LicenseError
                    )
                ) {
                    // With the feature off, these three events get no action at all, because the
                    // other branch below handles only events outside the list.
                    if (Feature.ON_PREM.isEnabled) {

                        // Each of the three events maps to a title and content pair from
                        // TellaVanBundle, and any other type reaches the throwing branch.
                        val (title, content) = when (clientEvent) {
                            is UserNotification.LicenseIsNotActive -> {
                                TellaVanBundle.message("giga.code.token.error.license.not.active.notification.title") to
                                        TellaVanBundle.message("giga.code.token.error.license.not.active.notification.content")
                            }

                            is UserNotification.LimitReached -> {
                                TellaVanBundle.message("giga.code.token.error.limit.reached.notification.title") to
                                        TellaVanBundle.message("giga.code.token.error.limit.reached.notification.content")
                            }

                            is UserNotification.LicenseError -> {
                                TellaVanBundle.message("giga.code.token.error.common.notification.title") to
                                        TellaVanBundle.message("giga.code.token.error.common.notification.content")
                            }

                            else -> throw IllegalStateException()
                        }

                        PluginWarningNotification(title, content).notify(null)
                    }
                } else {
                    when (clientEvent) {
                        is UserPropertyUpdate.Id -> UserUtils.setUserId(clientEvent.userId)
                        is SignInUpdate -> {
                            val newSignInUrl = clientEvent.url
                            // This is true unless both stored URLs already equal the new one, so
                            // one stale field rewrites both, and a null URL is stored as an empty
                            // string.
                            if (AppUrls.urls.accountSignIn != newSignInUrl || AppUrls.urls.accountGitverseSignIn != newSignInUrl) {
                                AppUrls.update {
                                    it.copy(
                                        accountSignIn = newSignInUrl.orEmpty(),
                                        accountGitverseSignIn = newSignInUrl.orEmpty()
                                    )
                                }
                            }
                            // Sent for every SignInUpdate, even when the URLs were unchanged,
                            // carrying the event's error code and message.
                            authState.onEvent(
                                AuthEvent.SignInRequired(
                                    newSignInUrl,
                                    clientEvent.errorCode,
                                    clientEvent.errorMessage
                                )
                            )
                        }

                        // TokenObtained is matched by equality rather than by type, and events
                        // that match no branch are ignored.
                        TokenObtained -> authState.onEvent(AuthEvent.TokenObtained)
                        else -> {}
                    }
                }
            },
            { original -> EnrichingLoggerService(NotifyingLoggerService(original, notifier)) },
        )
    }
}
