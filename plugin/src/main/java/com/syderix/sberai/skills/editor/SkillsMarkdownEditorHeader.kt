package com.syderix.sberai.skills.editor

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.runReadAction
import com.intellij.openapi.editor.event.DocumentEvent
import com.intellij.openapi.editor.event.DocumentListener
import com.intellij.openapi.editor.ex.FoldingListener
import com.intellij.openapi.editor.ex.FoldingModelEx
import com.intellij.openapi.fileEditor.TextEditor
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.syderix.sberai.skills.util.SkillFrontmatterParser
import com.syderix.sberai.widget.toolWindow.agent.component.diff.FileOperations

/**
 * Header for SKILL.md files showing frontmatter fields inline.
 *
 * Syncs invocation fields from the open document in the editor,
 * and immediately writes changes back to the file.
 */
class SkillsMarkdownEditorHeader(
    private val project: Project,
    private val file: VirtualFile,
    private val textEditor: TextEditor,
) : SkillsFrontmatterPanel() {

    /**
     * Guards against a loop in which a document change updates the combo and a combo change
     * rewrites the document.
     */
    private var suppressSync = false
    private var frontmatterCollapsed = false

    init {
        onInvocationChanged = ::updateInvocation
        textEditor.editor.document.addDocumentListener(
            object : DocumentListener {
                // Every edit re-parses the whole document.
                override fun documentChanged(event: DocumentEvent) = syncFromDocument()
            },
            textEditor,
        )

        syncFromDocument()

        setupFrontmatterFolding()
    }

    /**
     * The read action allows reading the text off the EDT.
     */
    private val content: String
        get() = runReadAction { textEditor.editor.document.text }

    /**
     * Attempts to collapse the YAML frontmatter fold.
     * FoldingModel may not be populated immediately on opening a file, so if the first
     * attempt finds no fold regions, we register a [FoldingListener] that retries
     * after fold processing until the region is collapsed.
     */
    private fun setupFrontmatterFolding() {
        // Without FoldingModelEx no listener can be attached, so folding is skipped.
        val foldingModel = textEditor.editor.foldingModel as? FoldingModelEx ?: return

        // Try immediately
        if (tryCollapseFrontmatter(foldingModel)) return

        // First attempt found nothing — register listener to retry once regions become available
        foldingModel.addListener(
            object : FoldingListener {
                // Registered with textEditor as parent, so the listener is removed when the editor
                // is disposed.
                override fun onFoldProcessingEnd() {
                    if (!frontmatterCollapsed) {
                        tryCollapseFrontmatter(foldingModel)
                    }
                }
            },
            textEditor,
        )
    }

    /**
     * Tries to find and collapse the frontmatter fold region.
     *
     * @return `true` if the region was found or already collapsed (stop retrying),
     *         `false` if no region found yet (keep retrying).
     */
    private fun tryCollapseFrontmatter(foldingModel: FoldingModelEx): Boolean {
        // The frontmatter fold is taken to be the region starting at offset 0.
        val region = foldingModel.allFoldRegions.firstOrNull { it.startOffset == 0 } ?: return false
        // A region that is already collapsed counts as done and is left as is.
        if (!region.isExpanded) { frontmatterCollapsed = true; return true }

        // Fold state may only change inside a batch folding operation.
        foldingModel.runBatchFoldingOperation {
            region.isExpanded = false
        }
        frontmatterCollapsed = true
        return true
    }

    private fun syncFromDocument() {
        if (suppressSync) return
        // The flag stays set until the queued update runs. Edits arriving in between are ignored,
        // and the combo shows the text parsed when the queued update runs.
        suppressSync = true
        ApplicationManager.getApplication().invokeLater {
            try {
                val fm = SkillFrontmatterParser.parseAll(content)
                // setInvocation does not fire onInvocationChanged, so this cannot write back to
                // the file.
                setInvocation(fm.userInvocable, fm.disableModelInvocation)
            } finally {
                suppressSync = false
            }
        }
    }

    private fun updateInvocation(userInvocable: Boolean, disableModelInvocation: Boolean) {
        // A combo change made while a document sync is pending is not written.
        if (suppressSync) return
        // Document events raised during the write are ignored by syncFromDocument.
        suppressSync = true
        try {
            val newContent = SkillFrontmatterParser.updateInvocation(content, userInvocable, disableModelInvocation)
            FileOperations.updateExistingFile(
                project = project,
                path = file.path,
                content = newContent,
            )
        } finally {
            suppressSync = false
        }
    }
}
