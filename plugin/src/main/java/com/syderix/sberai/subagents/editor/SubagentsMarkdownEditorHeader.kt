/*
 * Adds a toolbar above a subagent's markdown editor, with a combo box for the subagent's model
 * that stays in step with the document's frontmatter both ways. Each document edit re-parses the
 * text into subagent and refills the combo on the EDT, while a user's selection writes the model
 * back into the file. suppressSync stops a write from re-parsing while it runs, and suppressEvents
 * stops a programmatic selection from writing back. On creation the header also collapses the
 * first fold region that starts at offset 0.
 */
package com.syderix.sberai.subagents.editor

import com.intellij.openapi.application.invokeLater
import com.intellij.openapi.application.runReadAction
import com.intellij.openapi.editor.event.DocumentEvent
import com.intellij.openapi.editor.event.DocumentListener
import com.intellij.openapi.editor.ex.FoldingListener
import com.intellij.openapi.editor.ex.FoldingModelEx
import com.intellij.openapi.fileEditor.TextEditor
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.util.ui.JBUI
import com.syderix.sberai.client.config.model.Configuration
import com.syderix.sberai.client.config.model.hasValidUrl
import com.syderix.sberai.service.logging.model.telemetry.SubagentsTelemetry
import com.syderix.sberai.service.settings.AppSettingsService
import com.syderix.sberai.service.settings.SettingsListener
import com.syderix.sberai.subagents.model.Subagent
import com.syderix.sberai.subagents.service.isGlobalAgentPath
import com.syderix.sberai.subagents.util.SubagentsFrontmatterParser
import com.syderix.sberai.widget.TellaVanBundle
import com.syderix.sberai.widget.common.ComboBox
import com.syderix.sberai.widget.toolWindow.agent.component.diff.FileOperations

import java.awt.FlowLayout

import javax.swing.DefaultComboBoxModel
import javax.swing.JLabel
import javax.swing.JPanel

internal class SubagentsMarkdownEditorHeader(
    private val project: Project,
    private val file: VirtualFile,
    private val textEditor: TextEditor,
) : JPanel(FlowLayout(FlowLayout.LEFT, JBUI.scale(8), JBUI.scale(4))) {

    private val path = file.toNioPath()

    /**
     * Prevents recursive sync between document and UI editors (loop guard).
     *
     * - [DocumentListener] → syncFromDocument()
     * - syncFromDocument() → ComboBox ActionListener
     * - ComboBox → updateModel()
     * - updateModel() → [DocumentListener]
     */
    private var suppressSync = false

    /**
     * Set once a fold region at offset 0 has been found, so later fold passes don't collapse it
     * again after the user expands it.
     */
    private var frontmatterCollapsed = false

    /**
     * Guards against recursive updates between listeners and UI synchronization.
     *
     * - Prevents infinite loop:
     *   selection change [ComboBox] → update document → [DocumentListener] → update [ComboBox] → ...
     *
     * - Use [withSuppressedEvents] to safely update UI or document without triggering listeners.
     */
    private var suppressEvents: Boolean = false

    private val subagentType = if (path.isGlobalAgentPath()) Subagent.Type.GLOBAL else Subagent.Type.PROJECT

    /**
     * Placeholder named after the file without .md; syncFromDocument in init replaces it with the
     * parsed subagent.
     */
    private var subagent = Subagent(
        path,
        path.fileName.toString().removeSuffix(".md"),
        "",
        "",
        emptyList(),
        emptyList(),
        subagentType,
    )

    /**
     * The telemetry payload is built from the current subagent, with the previous and new
     * selections as strings.
     */
    private val modelComboBox = ComboBox("settings.subagents.model.changed", eventPayloadFactory = { prev, cur ->
        with(SubagentsTelemetry) { subagent.toTelemetryPayload(prev?.toString(), cur?.toString()) }
    }).apply {
        addActionListener {
            // Selection changes made by updateModelComboBox arrive here and must not be written
            // back to the file.
            if (suppressEvents) {
                return@addActionListener
            }

            subagent = subagent.copy(model = selectedItem as String)

            (selectedItem as? String)?.let { updateModel(subagent) }
        }
    }

    init {
        border = JBUI.Borders.empty(4, 8)

        // Add UI components
        add(JLabel(TellaVanBundle.message("giga.code.subagents.model.label")))
        add(modelComboBox)

        // Subscribe to document changes
        textEditor.editor.document.addDocumentListener(object : DocumentListener {
            override fun documentChanged(e: DocumentEvent) {
                syncFromDocument()
            }
        }, textEditor)

        SettingsListener.subscribe(project, textEditor) {
            updateModelComboBox(subagent)
        }

        // Initial synchronization of UI with document content
        syncFromDocument()

        // Setup frontmatter collapsing
        setupFrontmatterFolding()
    }

    private fun getContent(): String = runReadAction {
        return@runReadAction textEditor.editor.document.text
    }

    /**
     * Lists "inherit" first, then the configured models except TELLAVAN-owned ones without a valid
     * URL, then the subagent's own model so that a value missing from settings stays selectable.
     * toSet drops repeats and keeps first-seen order: models [a, b] with model a give [inherit, a,
     * b].
     */
    private fun updateModelIds(comboBox: ComboBox, subagent: Subagent) {
        val modelIds = buildList {
            add("inherit") // default subagent model
            addAll(
                AppSettingsService.getInstance().configuration.agent.models
                    .filterNot { it.owner == Configuration.ModelOwner.TELLAVAN && !it.hasValidUrl }
                    .map { it.id }
            )
            if (subagent.model.isNotBlank()) {
                add(subagent.model)
            }
        }
        comboBox.model = DefaultComboBoxModel(
            modelIds
                .toSet()
                .toTypedArray()
        )
    }

    private inline fun withSuppressedEvents(block: () -> Unit) {
        try {
            suppressEvents = true
            block()
        } finally {
            suppressEvents = false
        }
    }

    /**
     * If the folding model isn't a FoldingModelEx, nothing is folded. Fold regions may not exist
     * yet when the header is built, so after a failed first attempt it retries after each fold
     * pass until a region is found.
     */
    private fun setupFrontmatterFolding() {
        val foldingModel = textEditor.editor.foldingModel
        val foldingModelEx = foldingModel as? FoldingModelEx ?: return

        if (tryCollapseFrontmatter(foldingModelEx)) return

        foldingModelEx.addListener(
            object : FoldingListener {
                override fun onFoldProcessingEnd() {
                    if (!frontmatterCollapsed) tryCollapseFrontmatter(foldingModelEx)
                }
            },
            textEditor,
        )
    }

    private fun tryCollapseFrontmatter(foldingModel: FoldingModelEx): Boolean {
        // The frontmatter region is taken to be the first fold that starts at offset 0. If there
        // is none, false tells the caller to keep waiting.
        val frontmatterRegion = foldingModel.allFoldRegions.firstOrNull { region -> region.startOffset == 0 } ?: return false

        if (frontmatterRegion.isExpanded && !frontmatterCollapsed) {
            foldingModel.runBatchFoldingOperation {
                frontmatterRegion.isExpanded = false
            }
        }
        // Set even when the region was already collapsed, so the listener stops retrying.
        frontmatterCollapsed = true

        return true
    }

    /**
     * A call made while another is still running is dropped, not deferred.
     */
    private fun skipIfRecursive(block: () -> Unit) {
        if (suppressSync) return

        suppressSync = true
        try {
            block()
        } finally {
            suppressSync = false
        }
    }

    private fun syncFromDocument() = skipIfRecursive(block = {
        val parser = SubagentsFrontmatterParser(content = getContent())
        val subagent = parser.parse(path, subagentType)

        this.subagent = subagent

        updateModelComboBox(subagent)
    })

    /**
     * Updates the model combo box UI and selection without triggering events.
     * Ensures execution on the EDT.
     */
    private fun updateModelComboBox(subagent: Subagent) {
        // Deferred to the EDT, so it runs after suppressSync has been cleared; suppressEvents is
        // what keeps the resulting selection from triggering a write.
        invokeLater {
            updateModelIds(modelComboBox, subagent)

            withSuppressedEvents(block = { modelComboBox.setSelectedItemIgnoreLogging(subagent.model) })
        }
    }

    /**
     * Rewrites the frontmatter with the new model and saves the file. The document change this
     * causes is ignored only if it arrives while the block is still running.
     */
    private fun updateModel(subagent: Subagent) = skipIfRecursive(block = {
        val update = SubagentsFrontmatterParser.update(getContent(), subagent)

        FileOperations.updateExistingFile(project, file.path, update)
    })
}
