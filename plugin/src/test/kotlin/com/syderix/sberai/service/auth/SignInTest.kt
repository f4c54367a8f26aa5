/*
 * Tests sign-in against a backend set to browser sign-in, from the refused state to a completed or
 * failed callback. A java.net.http client that follows redirects plays the browser. Opening the
 * sign-in URL passes through the backend's page and its redirect to the IDE callback, and the
 * response's final URI and body show where it ended. Each test waits on AuthStateService's state,
 * and restoreDistribution sets the distribution back to EXT after each test because two tests
 * start in SIGMA.
 */
package com.syderix.sberai.service.auth

import com.intellij.openapi.util.Disposer
import com.intellij.openapi.components.service
import com.syderix.sberai.Standin
import com.syderix.sberai.api.TellaVanClientService
import com.syderix.sberai.service.notification.update.ActivatePluginNotification
import com.syderix.sberai.service.settings.AppSettingsService
import com.syderix.sberai.service.settings.TellaVanDistribution
import com.syderix.sberai.service.settings.TellaVanProperties
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertContains
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertIs
import kotlin.test.assertTrue

/** Sign-in against the backend stand-in, whose token endpoint refuses a device until its sign-in page was opened. */
class SignInTest {
    /**
     * Redirect.ALWAYS lets a single send follow the page's redirect on into the IDE callback.
     */
    private val browser = HttpClient.newBuilder().followRedirects(HttpClient.Redirect.ALWAYS).build()

    private fun open(url: String) = browser.send(HttpRequest.newBuilder(URI.create(url)).build(), HttpResponse.BodyHandlers.ofString())

    @AfterTest
    fun restoreDistribution() = TellaVanProperties.setDistribution(TellaVanDistribution.EXT)

    @Test
    fun `a refused token leaves the plug-in unauthorised with its sign-in prompt`() {
        val config = Standin.backend("backend.signin" to "browser")
        val shown = Standin.app(config)
        Standin.openProject()

        val auth = service<AuthStateService>()
        val state = Standin.await("sign-in required") { auth.state as? AuthState.Unauthorized }
        // The sign-in URL must sit on the config's backend, with plugin.json swapped for signin
        // plus a device_code query. The URL itself doubles as the failure message.
        assertTrue(state.signInUrl.startsWith(config.removeSuffix("plugin.json") + "signin?device_code="), state.signInUrl)
        val prompt = Standin.await("sign-in prompt") { shown.firstOrNull { it is ActivatePluginNotification } }
        // The prompt offers exactly one action, with that text.
        assertEquals(listOf("Activate TellaVan"), prompt.actions.map { it.templatePresentation.text })
        assertFalse(TellaVanClientService.client.auth().isAuthorized())
        assertIs<AuthState.Unauthorized>(auth.state)
    }

    @Test
    fun `signing in on the page returns through the IDE callback and authorises the plug-in`() {
        val shown = Standin.app(Standin.backend("backend.signin" to "browser"), TellaVanDistribution.SIGMA)
        Standin.openProject()
        val auth = service<AuthStateService>()
        Standin.await("sign-in required") { auth.state as? AuthState.Unauthorized }
        // Each try yields null until signInUrl returns a URL carrying redirect_url, the form that
        // sends the browser back to the IDE.
        val signIn = Standin.await("sign-in URL with the IDE callback") { auth.signInUrl()?.takeIf { "redirect_url=" in it } }
        assertContains(signIn, "tellaVanAuthCallback")

        // The user opens the page; it binds the device and sends the browser back to the IDE.
        val page = open(signIn)
        // The response's final URI shows the redirect ended at the IDE callback.
        assertContains(page.uri().toString(), "/api/tellaVanAuthCallback")
        assertContains(page.body(), "You are signed in")

        // Authorisation lands after the callback, so it is awaited rather than checked at once.
        Standin.await("authorised") { auth.state.takeIf { it == AuthState.Authorized } }
        assertTrue(TellaVanClientService.client.auth().isAuthorized())
        // No sign-in prompt in the bank distribution, and polling has nothing left to do.
        assertTrue(shown.none { it is ActivatePluginNotification })
        // With the state Authorized, signInPollAction returns SKIP whatever the fetch state.
        assertEquals(SignInPollAction.SKIP, signInPollAction(auth.state, AppSettingsService.getInstance().fetchState))
    }

    @Test
    fun `a sign-in redirect that carries an error is reported and leaves the plug-in unauthorised`() {
        Standin.app(Standin.backend("backend.signin" to "browser"), TellaVanDistribution.SIGMA)
        val failed = AtomicBoolean()
        // The listener is in place before the project opens, with its own disposable, and only
        // records that a failure was reported.
        AuthCallbackErrorListener.subscribe(Disposer.newDisposable()) { failed.set(true) }
        Standin.openProject()
        val auth = service<AuthStateService>()
        val signIn = Standin.await("sign-in URL with the IDE callback") { auth.signInUrl()?.takeIf { "redirect_url=" in it } }

        // The page was opened without its device code: the stand-in redirects back with error_code/error_message.
        val page = open(signIn.replace(Regex("device_code=[^&]*&?"), ""))
        assertContains(page.uri().toString(), "error_code=400")
        assertContains(page.body(), "Sign-in to TellaVan failed")
        // The flag is set from the listener, possibly on another thread, hence AtomicBoolean and
        // the wait.
        Standin.await("failure reported") { failed.get().takeIf { it } }
        assertIs<AuthState.Unauthorized>(auth.state)
    }
}
