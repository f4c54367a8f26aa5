/*
 * Tests that failed inline completion requests reach the telemetry file as CompletionEvent lines.
 * completeAgainst starts the app with telemetry written to a temp file, opens a one-file Java
 * project and waits for the config. It then points the model URL at a failing endpoint and
 * triggers inline completion in the editor. The two tests differ only in that endpoint and in the
 * status field expected in the logged line.
 */
package com.syderix.sberai.service.logging

import com.intellij.codeInsight.inline.completion.InlineCompletion
import com.intellij.codeInsight.inline.completion.InlineCompletionEvent
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.fileEditor.TextEditor
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.standin.Launcher
import com.syderix.sberai.Standin
import com.syderix.sberai.service.settings.AppSettingsService
import com.syderix.sberai.service.settings.AppUrls
import com.syderix.sberai.service.settings.SettingsFetchState
import java.net.InetAddress
import java.net.ServerSocket
import java.nio.file.Files
import javax.swing.SwingUtilities
import kotlin.io.path.readLines
import kotlin.test.Test
import kotlin.test.assertContains
import kotlin.test.assertEquals

/** A completion request the backend answers with an HTTP error, or not at all, is recorded as a failed completion event. */
class CompletionEventMetricServiceTest {
    @Test
    fun `an HTTP error from the completion endpoint reaches telemetry as an ERROR completion event`() =
        // The completion URL names a route the backend doesn't have, so it answers 404.
        completeAgainst({ it.replace("plugin.json", "v1/missing") }, "\"model_request_status\":\"ERROR\"")

    @Test
    fun `a completion endpoint that never answers reaches telemetry as a TIMEOUT completion event`() =
        // A socket that accepts connections and never replies stands for a frozen backend.
        ServerSocket(0, 50, InetAddress.getLoopbackAddress()).use { frozen ->
            completeAgainst({ "http://127.0.0.1:${frozen.localPort}/v1/completions" }, "\"request_status_flag\":\"TIMEOUT\"")
        }

    private fun completeAgainst(modelUrl: (String) -> String, expected: String) {
        val file = Files.createTempFile("telemetry", ".jsonl")
        val config = Standin.backend("backend.signin" to "auto", "backend.telemetry" to file.toString())
        Standin.app(config)
        val dir = Files.createTempDirectory("completion")
        val main = "class Main {\n    void run() {\n        ru\n    }\n}\n"
        Files.writeString(dir.resolve("Main.java"), main)
        val project = Launcher.openProject(dir)
        // The model URL is set only after the config fetch succeeded, so the change is made over
        // the fetched config.
        Standin.await("config fetched") { AppSettingsService.getInstance().fetchState.takeIf { it == SettingsFetchState.SUCCESS } }
        // modelUrl receives the config URL, from which the 404 case builds its route by replacing
        // plugin.json.
        AppUrls.update { it.copy(model = modelUrl(config)) }

        lateinit var editor: Editor
        // Opening the file and moving the caret run on the event thread, and lateinit lets the
        // editor be assigned inside that lambda.
        SwingUtilities.invokeAndWait {
            editor = (FileEditorManager.getInstance(project).openFile(LocalFileSystem.getInstance().findFileByNioFile(dir.resolve("Main.java"))!!, true).single() as TextEditor).editor
            editor.caretModel.moveToOffset(main.indexOf("ru") + 2)
        }
        // The test expects invokeEvent to return an empty list and checks the failure through
        // telemetry, not in the editor.
        assertEquals(emptyList(), InlineCompletion.getHandlerOrNull(editor)!!.invokeEvent(InlineCompletionEvent.DirectCall(editor, editor.caretModel.currentCaret)))

        // The 25_000 wait limit leaves room for the TIMEOUT case, which can log only after the
        // request has timed out.
        val line = Standin.await("completion event delivered", 25_000) { file.readLines().firstOrNull { "\"event_type\":\"CompletionEvent\"" in it } }
        assertContains(line, expected)
        // Both kinds of failure are logged under the INLINE mode.
        assertContains(line, "\"mode\":\"INLINE\"")
    }
}
