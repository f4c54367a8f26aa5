/*
 * Binds the frontmatter panel to an open rule editor in both directions. On construction and on
 * every document change, the text's apply and chat modes are parsed and pushed into the combo
 * boxes through the event-suppressing setters. A user's selection instead rewrites the frontmatter
 * through FileOperations. Construction also tries to fold the region that starts at offset 0.
 */
package com.syderix.sberai.rules.editor

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.runReadAction
import com.intellij.openapi.editor.ex.FoldingListener
import com.intellij.openapi.editor.ex.FoldingModelEx
import com.intellij.openapi.editor.event.DocumentEvent
import com.intellij.openapi.editor.event.DocumentListener
import com.intellij.openapi.fileEditor.TextEditor
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.syderix.sberai.rules.model.Rule
import com.syderix.sberai.rules.util.FrontmatterParser
import com.syderix.sberai.widget.toolWindow.agent.component.diff.FileOperations

class RulesMarkdownEditorHeader(
    private val project: Project,
    private val file: VirtualFile,
    private val textEditor: TextEditor,
) : RulesFrontmatterPanel(file.toNioPath()) {

    /**
     * Raised while syncFromDocument or an update method runs; if a file write fires
     * documentChanged before the block returns, the nested sync is skipped.
     */
    private var suppressSync = false
    private var frontmatterCollapsed = false

    private val content: String
        get() = runReadAction { textEditor.editor.document.text }

    init {
        onApplyModeChanged = ::updateApplyMode
        onRuleModeChanged = ::updateRuleMode

        // Синхронизация из документа в UI
        textEditor.editor.document.addDocumentListener(object : DocumentListener {
            override fun documentChanged(event: DocumentEvent) {
                syncFromDocument()
            }
        }, textEditor)

        syncFromDocument()
        setupFrontmatterFolding()
    }

    private fun setupFrontmatterFolding() {
        val foldingModel = textEditor.editor.foldingModel as? FoldingModelEx ?: return

        if (tryCollapseFrontmatter(foldingModel)) return

        // No fold region may exist yet when the editor opens, so each finished fold pass retries
        // until one collapse succeeds. After that, the user can expand the region and it is not
        // folded again.
        foldingModel.addListener(object : FoldingListener {
            override fun onFoldProcessingEnd() {
                if (frontmatterCollapsed) return
                tryCollapseFrontmatter(foldingModel)
            }
        }, textEditor)
    }

    private fun tryCollapseFrontmatter(foldingModel: FoldingModelEx): Boolean {
        // A region that is already collapsed counts as done.
        val region = foldingModel.allFoldRegions.firstOrNull { it.startOffset == 0 } ?: return false
        if (!region.isExpanded) { frontmatterCollapsed = true; return true }
        foldingModel.runBatchFoldingOperation { region.isExpanded = false }
        frontmatterCollapsed = true
        return true
    }

    private fun skipIfRecursive(block: () -> Unit) {
        if (suppressSync) return
        suppressSync = true
        try {
            block()
        } finally {
            suppressSync = false
        }
    }

    private fun syncFromDocument() = skipIfRecursive {
        val fileContent = content
        val applyMode = FrontmatterParser.parse(fileContent)
        val ruleMode = FrontmatterParser.parseMode(fileContent)
        // Parsing uses the current text at once, but the setters are deferred to the event queue,
        // after suppressSync is cleared. The setters' own suppression stops this from writing the
        // file back.
        ApplicationManager.getApplication().invokeLater {
            setApplyMode(applyMode)
            setRuleMode(ruleMode)
        }
    }

    private fun updateApplyMode(mode: Rule.ApplyMode) = skipIfRecursive {
        FileOperations.updateExistingFile(project, file.path, FrontmatterParser.updateApplyMode(content, mode))
    }

    private fun updateRuleMode(mode: Rule.ChatMode) = skipIfRecursive {
        FileOperations.updateExistingFile(project, file.path, FrontmatterParser.updateMode(content, mode))
    }
}
