package com.tellavan.completion

import com.intellij.codeInsight.inline.completion.InlineCompletion
import com.intellij.codeInsight.inline.completion.InlineCompletionEvent
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.components.service
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.fileEditor.TextEditor
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.standin.Launcher
import com.syderix.sberai.Standin
import com.syderix.sberai.ctxmngr.CompletionContextFactory
import com.syderix.sberai.ctxmngr.RagSource
import com.syderix.sberai.service.generation.completion.infra.CompletionCachingService
import com.syderix.sberai.service.inline.InlineCompletionSnoozeService
import com.syderix.sberai.service.settings.AppSettingsService
import com.syderix.sberai.service.settings.AppSettingsState
import com.syderix.sberai.service.settings.ContextManagerSettingsService
import com.syderix.sberai.service.settings.SettingsFetchState
import java.nio.file.Files
import javax.swing.SwingUtilities
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

/** Inline completion in an open editor, against the backend stand-in. */
class TellavanInlineCompletionProviderTest {
    /**
     * The caret goes just past "comp". indexOf gives 52: 20 and 17 characters for the first two
     * lines, plus 15 for "        Helper.". The offset is therefore 56, which leaves "\n
     * }\n}\n" as the suffix.
     */
    private val main = "public class Main {\n    void run() {\n        Helper.comp\n    }\n}\n"

    @Test
    fun `completion carries prefix, suffix and BM25 snippets, is cached on repeat, and snoozing stops automatic requests`() {
        // The keys match system properties that BackendStandin reads. "auto" makes its token route
        // bind any device_code without a browser sign-in, and this feature list replaces the
        // default one served in /plugin.json.
        Standin.app(Standin.backend("backend.signin" to "auto", "backend.features" to "telemetry,completion_caching,context_manager,completion_rag_bm25"))
        val dir = Files.createTempDirectory("completion")
        Files.writeString(dir.resolve("Main.java"), main)
        // computeTotal appears twice here, but only the call line starts with "Helper.comp". What
        // follows it is the suggestion asserted below.
        Files.writeString(dir.resolve("Helper.java"), "class Helper {\n    static int computeTotal(int a) { return a; }\n    static void use(java.util.List<Integer> items) {\n        Helper.computeTotal(items.size());\n    }\n}\n")
        // The user's context-manager settings: index the project folder in the background.
        service<ContextManagerSettingsService>().settings.apply { isAutoIndex = true; useCodebaseIndex = true }
        val project = Launcher.openProject(dir)
        Standin.await("config fetched") { AppSettingsService.getInstance().fetchState.takeIf { it == SettingsFetchState.SUCCESS } }

        val file = LocalFileSystem.getInstance().findFileByNioFile(dir.resolve("Main.java"))!!
        lateinit var editor: Editor
        // invokeAndWait blocks until the editor is open and the caret is moved, so the lateinit
        // editor is assigned before it is read below.
        SwingUtilities.invokeAndWait {
            editor = (FileEditorManager.getInstance(project).openFile(file, true).single() as TextEditor).editor
            editor.caretModel.moveToOffset(main.indexOf("comp") + 4)
        }
        val offset = main.indexOf("comp") + 4
        // BM25 indexing started with the project; the other file's snippet joins the context once indexed.
        val context = Standin.await("BM25 snippet of Helper.java") {
            // takeIf yields null until some snippet's content contains computeTotal. The context
            // it returns is reused below for the cache lookup.
            CompletionContextFactory.create(editor, offset, AppSettingsState.getInstance()).takeIf { c -> c.snippets.any { it.file.content.contains("computeTotal") } }
        }
        assertTrue(context.context.endsWith("        Helper.comp"))
        assertEquals("\n    }\n}\n", context.postContext)
        assertTrue(context.snippets.all { it.ragSource == RagSource.BM25 && it.file.filename.endsWith("Helper.java") })

        // The only line continuing "Helper.comp" is in Helper.java, so the stand-in's answer proves the snippet was sent.
        val handler = InlineCompletion.getHandlerOrNull(editor)!!
        assertEquals(listOf("uteTotal(items.size());"), handler.invokeEvent(InlineCompletionEvent.DirectCall(editor, editor.caretModel.currentCaret)))
        // An automatic trigger, unlike the explicit DirectCall above; both must give the same
        // single suggestion.
        assertEquals(listOf("uteTotal(items.size());"), handler.invokeEvent(InlineCompletionEvent.DocumentChange(null, editor)))
        // The lookup uses the context built earlier and must find an entry flagged as cached.
        assertEquals(true, service<CompletionCachingService>().getCachedCompletionResponse(context)?.cached)

        val snooze = ActionManager.getInstance().getAction("TellaVanSnoozeInlineCompletion")
        // The DataContext answers the project key and gives null for every other key.
        snooze.actionPerformed(AnActionEvent.createFromDataContext("test", null, DataContext { if (it == CommonDataKeys.PROJECT.name) project else null }))
        assertTrue(project.service<InlineCompletionSnoozeService>().isSnoozed)
        // Only an automatic request is checked after snoozing; no DirectCall is tried.
        assertEquals(emptyList(), handler.invokeEvent(InlineCompletionEvent.DocumentChange(null, editor)))
    }
}
