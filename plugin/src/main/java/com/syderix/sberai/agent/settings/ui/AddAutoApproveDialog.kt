/*
 * Shows a modal dialog for creating or editing one auto-approve rule: a read pattern, a command
 * pattern, or an MCP server and tool pair. The constructor sets the title, lets DialogWrapper
 * build the form through createCenterPanel, fills the fields from the entry being edited, then
 * attaches listeners and sets the OK button state. The type combo decides which rows are visible,
 * and doValidateInternal is the single check used both to enable OK and to show inline errors.
 * Server and tool choices come from MCP clients that are STARTED when asked. On OK the visible
 * fields become an AutoApproveEntry that the caller reads through getResult.
 */
package com.syderix.sberai.agent.settings.ui

import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.DialogWrapper
import com.intellij.openapi.ui.ValidationInfo
import com.intellij.ui.ContextHelpLabel
import com.intellij.ui.DocumentAdapter
import com.intellij.ui.components.JBLabel
import com.intellij.ui.components.JBTextField
import com.intellij.util.ui.FormBuilder
import com.syderix.sberai.mcp.client.McpClient
import com.syderix.sberai.mcp.client.McpClientService
import com.syderix.sberai.mcp.client.McpConfiguration
import com.syderix.sberai.widget.TellaVanBundle
import com.syderix.sberai.widget.common.ComboBox
import java.awt.BorderLayout
import java.awt.Dimension
import java.awt.FlowLayout
import javax.swing.DefaultComboBoxModel
import javax.swing.JComponent
import javax.swing.JPanel
import javax.swing.event.DocumentEvent

/**
 * A null existingEntry means add mode; otherwise the type and fields are prefilled from its
 * subtype.
 */
internal class AddAutoApproveDialog(
    project: Project,
    private val existingEntry: AutoApproveEntry? = null
) : DialogWrapper(project, true) {
    
    /**
     * Stays null until doOKAction runs, so a cancelled dialog yields no entry.
     */
    private var result: AutoApproveEntry? = null
    
    /**
     * Set by the change listeners only; while false, doValidate reports nothing so a fresh dialog
     * shows no error, though updateOkButton still disables OK.
     */
    private var modified: Boolean = false

    /**
     * The three rows are built in createCenterPanel and only have their visibility switched
     * afterwards by updateRowsVisibility.
     */
    private val patternPanel = JPanel()
    private val serverPanel = JPanel()
    private val toolPanel = JPanel()

    // Help labels are created lazily on first use
    private val readPatternHelpLabel by lazy {
        ContextHelpLabel.create(TellaVanBundle.message("giga.code.agent.auto.approve.pattern.read.help"))
    }
    private val commandPatternHelpLabel by lazy {
        ContextHelpLabel.create(TellaVanBundle.message("giga.code.agent.auto.approve.pattern.command.help"))
    }

    /**
     * Holds whichever pattern help label fits the current type, so the pattern row keeps one fixed
     * slot.
     */
    private val patternHelpContainer = JPanel(BorderLayout())

    /**
     * An Mcp entry falls back to READ when MCP is missing from the list, so the selection is
     * always one of the offered items.
     */
    private val typeComboBox = ComboBox("settings.auto_approve.type.changed").apply {
        val availableTypes = getAvailableTypes()
        model = DefaultComboBoxModel<Any>(availableTypes.toTypedArray())
        selectedItem = when (existingEntry) {
            is AutoApproveEntry.Read -> AutoApproveType.READ
            is AutoApproveEntry.Execute -> AutoApproveType.COMMAND
            is AutoApproveEntry.Mcp -> if (availableTypes.contains(AutoApproveType.MCP)) AutoApproveType.MCP else AutoApproveType.READ
            null -> AutoApproveType.READ
        }
    }

    private val patternField = JBTextField().apply {
        preferredSize = Dimension(300, this.preferredSize.height)
    }

    /**
     * Editable so a server name can be typed even when no started client offers it; the typed text
     * is read through the editor item.
     */
    private val serverComboBox = com.intellij.openapi.ui.ComboBox<String>().apply {
        isEditable = true
        preferredSize = Dimension(300, this.preferredSize.height)
    }

    private val toolComboBox = com.intellij.openapi.ui.ComboBox<String>().apply {
        isEditable = true
        preferredSize = Dimension(300, this.preferredSize.height)
    }

    
    init {
        title = if (existingEntry != null) {
            TellaVanBundle.message("giga.code.agent.auto.approve.edit.title")
        } else {
            TellaVanBundle.message("giga.code.agent.auto.approve.add.title")
        }
        // DialogWrapper.init builds the panels, which initFields needs; listeners come after
        // initFields so prefilling does not set modified.
        init()
        initFields()
        setupValidationListeners()
        updateOkButton()
    }
    
    /**
     * Returns every enum entry when MCP is supported, otherwise only READ and COMMAND.
     */
    private fun getAvailableTypes(): List<AutoApproveType> {
        val mcpService = McpClientService.instance
        val isEap = mcpService.isMcpSupported()
        return if (isEap) {
            AutoApproveType.entries.toList()
        } else {
            listOf(AutoApproveType.READ, AutoApproveType.COMMAND)
        }
    }
    
    /**
     * Asks the service afresh on each call, so a client that stops while the dialog is open drops
     * out of later lookups.
     */
    private fun getStartedClients(): List<McpClient<McpConfiguration>> {
        val mcpService = McpClientService.instance
        return mcpService.getClients().filter { it.state.value == McpClient.State.STARTED }
    }
    
    private fun getAvailableServers(): List<String> {
        return this.getStartedClients().map { it.serverName }
    }
    
    /**
     * Yields an empty list when no started client has that name, for example a typed name.
     */
    private fun getToolsForServer(serverName: String): List<String> {
        val client = this.getStartedClients().find { it.serverName == serverName }
        val tools = client?.listTools()
        return tools?.map { it.name } ?: emptyList()
    }
    
    /**
     * Replaces the whole model, so the previous tool choice is lost and the first tool of the new
     * list is shown.
     */
    private fun updateToolComboBox(serverName: String) {
        val tools = this.getToolsForServer(serverName)
        this.toolComboBox.model = DefaultComboBoxModel(tools.toTypedArray())
    }
    
    /**
     * The editor text comes first because the combo is editable; a typed " srv " gives "srv", and
     * an empty string results when both values are null.
     */
    private fun getSelectedServerText(): String {
        val editor = this.serverComboBox.editor.item as? String
        return editor?.trim() ?: this.serverComboBox.selectedItem?.toString()?.trim() ?: ""
    }
    
    private fun getSelectedToolText(): String {
        val editor = this.toolComboBox.editor.item as? String
        return editor?.trim() ?: this.toolComboBox.selectedItem?.toString()?.trim() ?: ""
    }
    
    /**
     * One listener serves the pattern field and both combo editors; an editor that is not a
     * JTextField gets no text listener, leaving only its item listener.
     */
    private fun setupValidationListeners() {
        val serverDocListener = object : DocumentAdapter() {
            override fun textChanged(e: DocumentEvent) {
                this@AddAutoApproveDialog.modified = true
                this@AddAutoApproveDialog.initValidation()
                this@AddAutoApproveDialog.updateOkButton()
            }
        }
        
        this.patternField.document.addDocumentListener(serverDocListener)
        
        (this.serverComboBox.editor.editorComponent as? javax.swing.JTextField)?.document?.addDocumentListener(serverDocListener)
        // A server change reloads the tool list for that server before validation runs.
        this.serverComboBox.addItemListener {
            this.modified = true
            val selectedServer = this.getSelectedServerText()
            this.updateToolComboBox(selectedServer)
            this.initValidation()
            this.updateOkButton()
        }
        
        (this.toolComboBox.editor.editorComponent as? javax.swing.JTextField)?.document?.addDocumentListener(serverDocListener)
        this.toolComboBox.addItemListener {
            this.modified = true
            this.initValidation()
            this.updateOkButton()
        }
    }
    
    /**
     * Calls doValidateInternal directly instead of doValidate, so OK is disabled even before
     * anything is modified.
     */
    private fun updateOkButton() {
        this.setOKActionEnabled(this.doValidateInternal() == null)
    }
    
    /**
     * Returns the first error message or null; fields of hidden rows are ignored, so with MCP
     * selected an empty pattern still passes, and the server is checked before the tool.
     */
    private fun doValidateInternal(): String? {
        val type = this.typeComboBox.selectedItem as AutoApproveType
        
        return when (type) {
            AutoApproveType.READ, AutoApproveType.COMMAND -> {
                if (this.patternField.text.isBlank()) {
                    TellaVanBundle.message("giga.code.agent.auto.approve.pattern.empty")
                } else {
                    null
                }
            }
            AutoApproveType.MCP -> {
                val server = this.getSelectedServerText()
                val tool = this.getSelectedToolText()
                
                when {
                    server.isBlank() -> TellaVanBundle.message("giga.code.agent.auto.approve.server.empty")
                    tool.isBlank() -> TellaVanBundle.message("giga.code.agent.auto.approve.tool.empty")
                    else -> null
                }
            }
        }
    }
    
    /**
     * Visibility is set here as well as in createCenterPanel.
     */
    private fun initFields() {
        val type = this.typeComboBox.selectedItem as AutoApproveType
        this.updateRowsVisibility(type)
        
        val servers = this.getAvailableServers()
        this.serverComboBox.model = DefaultComboBoxModel(servers.toTypedArray())
        
        // For an Mcp entry the server is set, its tools loaded and only then the tool selected,
        // since loading tools replaces the tool model.
        when (existingEntry) {
            is AutoApproveEntry.Read -> {
                this.patternField.text = existingEntry.pattern
            }
            is AutoApproveEntry.Execute -> {
                this.patternField.text = existingEntry.pattern
            }
            is AutoApproveEntry.Mcp -> {
                this.serverComboBox.selectedItem = existingEntry.server
                this.updateToolComboBox(existingEntry.server)
                this.toolComboBox.selectedItem = existingEntry.tool
            }
            null -> {
                // In add mode the tools of the first listed server are preloaded; with no started
                // servers the tool list stays empty.
                servers.firstOrNull()?.let { this.updateToolComboBox(it) }
            }
        }
    }
    
    /**
     * Only the READ and COMMAND branches swap the pattern help, since the MCP branch hides the
     * pattern row.
     */
    private fun updateRowsVisibility(type: AutoApproveType) {
        when (type) {
            AutoApproveType.READ -> {
                this.patternPanel.isVisible = true
                this.serverPanel.isVisible = false
                this.toolPanel.isVisible = false
                this.updatePatternHelp(this.readPatternHelpLabel)
            }
            AutoApproveType.COMMAND -> {
                this.patternPanel.isVisible = true
                this.serverPanel.isVisible = false
                this.toolPanel.isVisible = false
                this.updatePatternHelp(this.commandPatternHelpLabel)
            }
            AutoApproveType.MCP -> {
                this.patternPanel.isVisible = false
                this.serverPanel.isVisible = true
                this.toolPanel.isVisible = true
            }
        }
    }

    /**
     * Swing does not relayout a container after its children change, so revalidate and repaint are
     * needed for the new label to show.
     */
    private fun updatePatternHelp(help: ContextHelpLabel) {
        this.patternHelpContainer.removeAll()
        this.patternHelpContainer.add(help, BorderLayout.CENTER)
        this.patternHelpContainer.revalidate()
        this.patternHelpContainer.repaint()
    }
    
    override fun createCenterPanel(): JComponent {
        // The read help is placed first as a default; updateRowsVisibility below swaps it when the
        // initial type is COMMAND.
        this.patternHelpContainer.add(this.readPatternHelpLabel, BorderLayout.CENTER)

        val typePanel = JPanel(FlowLayout(FlowLayout.LEFT, 5, 0)).apply {
            val typeLabel = JBLabel(TellaVanBundle.message("giga.code.agent.auto.approve.type.label")).apply {
                preferredSize = Dimension(50, this.preferredSize.height)
            }
            add(typeLabel)
            add(this@AddAutoApproveDialog.typeComboBox)
            add(ContextHelpLabel.create(TellaVanBundle.message("giga.code.agent.auto.approve.type.help")))
        }

        this.patternPanel.apply {
            layout = FlowLayout(FlowLayout.LEFT, 5, 0)
            val patternLabel = JBLabel(TellaVanBundle.message("giga.code.agent.auto.approve.pattern.label")).apply {
                preferredSize = Dimension(50, this.preferredSize.height)
            }
            add(patternLabel)
            add(this@AddAutoApproveDialog.patternField)
            add(this@AddAutoApproveDialog.patternHelpContainer)
        }
        
        this.serverPanel.apply {
            layout = FlowLayout(FlowLayout.LEFT, 5, 0)
            val serverLabel = JBLabel(TellaVanBundle.message("giga.code.agent.auto.approve.server.label")).apply {
                preferredSize = Dimension(50, this.preferredSize.height)
            }
            add(serverLabel)
            add(this@AddAutoApproveDialog.serverComboBox)
            add(ContextHelpLabel.create(TellaVanBundle.message("giga.code.agent.auto.approve.server.help")))
        }
        
        this.toolPanel.apply {
            layout = FlowLayout(FlowLayout.LEFT, 5, 0)
            val toolLabel = JBLabel(TellaVanBundle.message("giga.code.agent.auto.approve.tool.label")).apply {
                preferredSize = Dimension(50, this.preferredSize.height)
            }
            add(toolLabel)
            add(this@AddAutoApproveDialog.toolComboBox)
            add(ContextHelpLabel.create(TellaVanBundle.message("giga.code.agent.auto.approve.tool.help")))
        }
        
        // Changing the type reshows rows and refreshes OK, and marks the dialog modified so inline
        // errors can appear.
        typeComboBox.addActionListener {
            val type = typeComboBox.selectedItem as AutoApproveType
            this.updateRowsVisibility(type)
            this.modified = true
            this.updateOkButton()
        }
        
        val initialType = typeComboBox.selectedItem as AutoApproveType
        this.updateRowsVisibility(initialType)
        
        val formPanel = FormBuilder.createFormBuilder()
            .addComponent(typePanel)
            .addComponent(this.patternPanel)
            .addComponent(this.serverPanel)
            .addComponent(this.toolPanel)
            .panel
        
        // Placing the form at NORTH keeps it at the top when the dialog is taller than the rows.
        return JPanel(BorderLayout()).apply {
            add(formPanel, BorderLayout.NORTH)
        }
    }
    
    /**
     * Focus goes to the field the error refers to: the pattern field, the server combo when the
     * server is blank, or else the tool combo.
     */
    override fun doValidate(): ValidationInfo? {
        if (!this.modified) return null
        val error = this.doValidateInternal() ?: return null
        
        val type = this.typeComboBox.selectedItem as AutoApproveType
        val focusComponent = when (type) {
            AutoApproveType.READ, AutoApproveType.COMMAND -> this.patternField
            AutoApproveType.MCP -> {
                if (this.getSelectedServerText().isBlank()) {
                    this.serverComboBox
                } else {
                    this.toolComboBox
                }
            }
        }
        
        return ValidationInfo(error, focusComponent)
    }
    
    /**
     * Builds the entry from the selected type only; the pattern is trimmed here, while server and
     * tool are already trimmed by their getters.
     */
    override fun doOKAction() {
        val type = this.typeComboBox.selectedItem as AutoApproveType
        result = when (type) {
            AutoApproveType.READ -> {
                AutoApproveEntry.Read(this.patternField.text.trim())
            }
            AutoApproveType.COMMAND -> {
                AutoApproveEntry.Execute(this.patternField.text.trim())
            }
            AutoApproveType.MCP -> {
                AutoApproveEntry.Mcp(
                    this.getSelectedServerText(),
                    this.getSelectedToolText()
                )
            }
        }
        // The superclass closes the dialog with the OK exit code after result is set.
        super.doOKAction()
    }
    
    /**
     * Null unless the dialog was closed through OK.
     */
    fun getResult(): AutoApproveEntry? = this.result
}
