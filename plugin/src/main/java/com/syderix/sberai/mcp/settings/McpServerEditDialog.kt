/*
 * Builds the add and edit dialog for one MCP server and reads the entered server back. Bundled
 * panels are offered the initial configuration in turn, and the first that accepts it replaces the
 * generic form. Otherwise the form shows a name, a type selector and one of two cards, stdio
 * fields or address fields, switched whenever the type changes. doValidate checks either the
 * bundled panel or the fields of the chosen type, and configuration builds a new object from the
 * fields, then sets the saved id and enabled flag on it. Env lines split at "=" and header lines
 * at ":".
 */
package com.syderix.sberai.mcp.settings

import com.intellij.execution.configuration.EnvironmentVariablesData
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.ComboBox
import com.intellij.openapi.ui.DialogWrapper
import com.intellij.openapi.ui.ValidationInfo
import com.intellij.ui.components.JBTextArea
import com.intellij.ui.components.JBTextField
import com.intellij.ui.dsl.builder.AlignX
import com.intellij.ui.dsl.builder.panel
import com.syderix.sberai.mcp.client.AddressBasedMpcConfiguration
import com.syderix.sberai.mcp.client.HttpMcpConfiguration
import com.syderix.sberai.mcp.client.McpConfiguration
import com.syderix.sberai.mcp.client.SseMcpConfiguration
import com.syderix.sberai.mcp.client.StdioMcpConfiguration
import com.syderix.sberai.widget.TellaVanBundle
import java.awt.BorderLayout
import java.awt.CardLayout
import java.net.URI
import javax.swing.JComponent
import javax.swing.JPanel

/**
 * A getter, so the text is looked up in the bundle on every read.
 */
internal val SKIP_CERT_VERIFY_MESSAGE: String get() = TellaVanBundle.message("giga.code.mcp.server.skip.cert")

/**
 * Edits one MCP server: a bundled server (Jira, Confluence, Sbertrack) in its own panel, any other one
 * as a program started over stdio or an SSE/HTTP address. A new server is enabled; an edited one keeps
 * its id and enabled state.
 */
class McpServerEditDialog(
    project: Project?,
    title: String,
    initial: McpConfiguration,
    isEdit: Boolean,
) : DialogWrapper(project) {
    private val id = initial.id
    private val enabled = if (isEdit) initial.enabled else true
    // tryInit runs on each panel in order until one returns true; null means the generic form is
    // used.
    private val bundledPanel: McpConfigurationEditPanel<*>? =
        listOf(JiraMcpConfigurationEditPanel(), ConfluenceMcpConfigurationEditPanel(), SbertrackMcpConfigurationEditPanel())
            .firstOrNull { it.tryInit(initial) }

    val nameField = JBTextField(initial.name)
    val typeComboBox = ComboBox(Type.entries.toTypedArray())
    // These fields are filled only when the initial server is a stdio one; otherwise they start
    // empty.
    val commandField = JBTextField((initial as? StdioMcpConfiguration)?.programPath.orEmpty())
    val argumentsField = JBTextField((initial as? StdioMcpConfiguration)?.arguments.orEmpty())
    val workingDirectoryField = JBTextField((initial as? StdioMcpConfiguration)?.workingDirectory.orEmpty())
    // One KEY=value per line, e.g. envs {A=1, B=2} show as "A=1" and "B=2" on two lines, the form
    // pairs() parses back with "=".
    val envArea = JBTextArea((initial as? StdioMcpConfiguration)?.envData?.envs.orEmpty().entries.joinToString("\n") { "${it.key}=${it.value}" }, 3, 30)
    val addressField = JBTextField((initial as? AddressBasedMpcConfiguration)?.address.orEmpty())
    // One "Name: value" per line, which pairs() parses back with ":".
    val headersArea = JBTextArea((initial as? AddressBasedMpcConfiguration)?.headers.orEmpty().entries.joinToString("\n") { "${it.key}: ${it.value}" }, 3, 30)

    private val cards = JPanel(CardLayout())

    init {
        this.title = title
        // Every server that is neither SSE nor HTTP, a bundled one included, preselects STDIO.
        typeComboBox.selectedItem = when (initial) {
            is SseMcpConfiguration -> Type.SSE
            is HttpMcpConfiguration -> Type.HTTP
            else -> Type.STDIO
        }
        // Shows each type's displayName instead of its toString, drawn by a default renderer so
        // the look stays the same.
        typeComboBox.renderer = javax.swing.DefaultListCellRenderer().let { base ->
            javax.swing.ListCellRenderer<Type?> { list, value, index, selected, focus ->
                base.getListCellRendererComponent(list, value?.displayName(), index, selected, focus)
            }
        }
        cards.add(panel {
            row(TellaVanBundle.message("giga.code.mcp.server.command")) { cell(commandField).align(AlignX.FILL) }
            row(TellaVanBundle.message("giga.code.mcp.server.arguments")) { cell(argumentsField).align(AlignX.FILL) }
            row(TellaVanBundle.message("giga.code.mcp.server.working.directory")) { cell(workingDirectoryField).align(AlignX.FILL) }
            row(TellaVanBundle.message("giga.code.mcp.server.env")) { cell(envArea).align(AlignX.FILL) }
        }, Type.STDIO.name)
        cards.add(panel {
            row(TellaVanBundle.message("giga.code.mcp.server.address")) { cell(addressField).align(AlignX.FILL) }
            row(TellaVanBundle.message("giga.code.mcp.server.headers")) { cell(headersArea).align(AlignX.FILL) }
        }, "ADDRESS")
        typeComboBox.addActionListener { showCard() }
        // Shows the card for the preselected type before the dialog appears; init() comes last
        // because DialogWrapper builds the center panel there.
        showCard()
        init()
    }

    private val type get() = typeComboBox.selectedItem as Type

    private fun showCard() = (cards.layout as CardLayout).show(cards, if (type == Type.STDIO) Type.STDIO.name else "ADDRESS")

    // With a bundled panel, the name, type and card fields are never shown.
    override fun createCenterPanel(): JComponent = bundledPanel?.panel ?: JPanel(BorderLayout()).apply {
        add(panel {
            row(TellaVanBundle.message("giga.code.mcp.server.name")) { cell(nameField).align(AlignX.FILL) }
            row(TellaVanBundle.message("giga.code.mcp.server.type")) { cell(typeComboBox) }
        }, BorderLayout.NORTH)
        add(cards, BorderLayout.CENTER)
    }

    override fun getPreferredFocusedComponent(): JComponent = nameField

    /** The first problem in the entered values, or null when the server can be saved. */
    public override fun doValidate(): ValidationInfo? {
        // A bundled server returns its panel's first error, then a name-empty error if the name is
        // blank, else null; the generic checks below do not run.
        bundledPanel?.let { p ->
            return p.validateAll().firstOrNull()
                ?: ValidationInfo(TellaVanBundle.message("giga.code.mcp.server.name.empty")).takeIf { p.configuration.name.isBlank() }
        }
        if (nameField.text.isBlank()) return ValidationInfo(TellaVanBundle.message("giga.code.mcp.server.name.empty"), nameField)
        if (type == Type.STDIO) {
            if (commandField.text.isBlank()) return ValidationInfo(TellaVanBundle.message("giga.code.mcp.server.command.empty"), commandField)
            badLine(envArea.text, "=")?.let { return ValidationInfo(TellaVanBundle.message("giga.code.mcp.server.line.invalid", it), envArea) }
        } else {
            val uri = runCatching { URI(addressField.text.trim()) }.getOrNull()
            if (uri?.scheme !in setOf("http", "https") || uri?.host.isNullOrEmpty()) {
                return ValidationInfo(TellaVanBundle.message("giga.code.mcp.server.address.invalid"), addressField)
            }
            badLine(headersArea.text, ":")?.let { return ValidationInfo(TellaVanBundle.message("giga.code.mcp.server.line.invalid", it), headersArea) }
        }
        return null
    }

    /** The server as entered; read after the dialog closed with OK. */
    val configuration: McpConfiguration
        get() = (bundledPanel?.configuration ?: when (type) {
            // The new object's own id and enabled are replaced by the dialog's saved values in the
            // also block, and so are a bundled panel's.
            Type.STDIO -> StdioMcpConfiguration(
                name = nameField.text.trim(),
                programPath = commandField.text.trim(),
                arguments = argumentsField.text.trim(),
                workingDirectory = workingDirectoryField.text.trim(),
                envData = EnvironmentVariablesData.DEFAULT.with(pairs(envArea.text, "=")),
            )
            Type.SSE -> SseMcpConfiguration(name = nameField.text.trim(), address = addressField.text.trim(), headers = pairs(headersArea.text, ":"))
            Type.HTTP -> HttpMcpConfiguration(name = nameField.text.trim(), address = addressField.text.trim(), headers = pairs(headersArea.text, ":"))
        }).also { it.id = id; it.enabled = enabled }

    // Drops blank lines and surrounding spaces before either check or parsing.
    private fun lines(text: String) = text.lines().map { it.trim() }.filter { it.isNotEmpty() }

    /** The first non-empty line without [separator] or with nothing before it. */
    private fun badLine(text: String, separator: String) =
        lines(text).firstOrNull { it.substringBefore(separator, "").isBlank() }

    // Splits at the first separator, so values may contain it, e.g. "Authorization: Bearer a:b"
    // maps "Authorization" to "Bearer a:b". For duplicate keys the later line wins.
    private fun pairs(text: String, separator: String): Map<String, String> =
        lines(text).associate { it.substringBefore(separator).trim() to it.substringAfter(separator).trim() }
}
