package com.syderix.sberai

import com.intellij.notification.Notification
import com.intellij.notification.Notifications
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.project.Project
import com.intellij.standin.Launcher
import com.syderix.sberai.backend.BackendStandin
import com.syderix.sberai.service.settings.AppSettingsService
import com.syderix.sberai.service.settings.AppUrls
import com.syderix.sberai.service.settings.SettingsFetchState
import com.syderix.sberai.service.settings.TellaVanDistribution
import com.syderix.sberai.service.settings.TellaVanProperties
import com.syderix.sberai.api.TellaVanClientService
import java.net.ServerSocket
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.nio.file.Files
import java.util.concurrent.CopyOnWriteArrayList
import javax.swing.SwingUtilities
import kotlin.test.assertEquals
import kotlin.test.fail

/**
 * Test fixture: an own backend stand-in per test and a fresh application whose plug-in is pointed at
 * it before a project opens (as the settings page's environment switch does), so tests sharing the
 * JVM don't share a backend.
 */
object Standin {
    /** Starts a backend stand-in that reads [props] (e.g. `backend.signin`) when built; returns its config URL. */
    fun backend(vararg props: Pair<String, String>): String {
        val port = ServerSocket(0).use { it.localPort }
        val saved = props.map { (k, v) -> k to System.setProperty(k, v) }
        try {
            BackendStandin.main(arrayOf(port.toString()))
        } finally {
            saved.forEach { (k, v) -> if (v == null) System.clearProperty(k) else System.setProperty(k, v) }
        }
        return "http://127.0.0.1:$port/plugin.json"
    }

    /** A fresh application (the last one closed) talking to [configUrl]; returns the notifications it shows from now on. */
    fun app(configUrl: String, distribution: TellaVanDistribution = TellaVanDistribution.EXT, headless: Boolean = true): List<Notification> {
        ApplicationManager.getApplication().dispose()
        ApplicationManager.start(headless)
        // Also for tests that rely on -Djarvis.plugin.url, read once per JVM by TellaVanProperties.
        if (System.getProperty("jarvis.plugin.url").isNullOrEmpty()) System.setProperty("jarvis.plugin.url", configUrl)
        AppUrls.unifiedUrl = configUrl
        TellaVanProperties.setDistribution(distribution)
        val shown = CopyOnWriteArrayList<Notification>()
        ApplicationManager.getApplication().messageBus.connect().subscribe(Notifications.TOPIC, object : Notifications {
            override fun notify(notification: Notification) { shown += notification }
        })
        return shown
    }

    /** Opens a project (running the plug-in's startup) and waits for its config fetch. */
    fun openProject(): Project {
        val project = Launcher.openProject(Files.createTempDirectory("project"))
        await("config fetched") { AppSettingsService.getInstance().fetchState.takeIf { it == SettingsFetchState.SUCCESS } }
        return project
    }

    /** Spends about 250 of today's tokens with this user's token, as another IDE of the user would. */
    fun spendTokens(configUrl: String) {
        val token = TellaVanClientService.client.auth().getAccessToken()
        val body = """{"model":"standin-agent","messages":[{"role":"user","content":"${"explain this code please ".repeat(40)}"}]}"""
        val response = HttpClient.newHttpClient().send(
            HttpRequest.newBuilder(URI.create(configUrl.replace("plugin.json", "v1/chat/completions")))
                .header("Authorization", "Bearer $token").header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(body)).build(), HttpResponse.BodyHandlers.ofString())
        assertEquals(200, response.statusCode())
    }

    /** Runs [block] on the event thread; returns its result or throws what it threw. */
    fun <T> edt(block: () -> T): T {
        var result: Result<T>? = null
        SwingUtilities.invokeAndWait { result = runCatching(block) }
        return result!!.getOrThrow()
    }

    fun <T : Any> await(what: String, timeoutMs: Long = 20_000, probe: () -> T?): T {
        val deadline = System.currentTimeMillis() + timeoutMs
        while (true) {
            probe()?.let { return it }
            if (System.currentTimeMillis() > deadline) fail("timed out waiting for: $what")
            Thread.sleep(50)
        }
    }
}
