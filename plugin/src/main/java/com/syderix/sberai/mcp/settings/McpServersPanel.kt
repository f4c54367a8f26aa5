/*
 * A settings panel that edits a list of MCP server configurations in a sortable table, with add,
 * edit and remove toolbar actions and a notification panel below it. reset loads copies of the
 * stored configurations, pairs each one with a client by server id and subscribes to that client's
 * state so the table refreshes. Edits only change the table model. isModified compares the model
 * with the stored list, and apply saves secrets, writes the list back and then calls reset.
 * dispose cancels the coroutine scope, which ends every state subscription.
 */
package com.syderix.sberai.mcp.settings

import com.intellij.icons.AllIcons
import com.intellij.ide.DataManager
import com.intellij.openapi.Disposable
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.PlatformDataKeys
import com.intellij.openapi.keymap.KeymapUtil
import com.intellij.openapi.project.Project
import com.intellij.ui.CommonActionsPanel
import com.intellij.ui.SimpleTextAttributes
import com.intellij.ui.ToolbarDecorator
import com.intellij.ui.components.JBLabel
import com.intellij.ui.components.panels.Wrapper
import com.intellij.ui.table.TableView
import com.intellij.util.ui.JBUI
import com.intellij.util.ui.ListTableModel
import com.intellij.util.ui.StatusText
import com.intellij.util.ui.components.BorderLayoutPanel
import com.syderix.sberai.client.logging.model.event.McpToolCreatePayload
import com.syderix.sberai.mcp.client.AddressBasedMpcConfiguration
import com.syderix.sberai.mcp.client.BundledConfluenceMcpConfiguration
import com.syderix.sberai.mcp.client.BundledJiraMcpConfiguration
import com.syderix.sberai.mcp.client.CredentialsBasedMcpConfiguration
import com.syderix.sberai.mcp.client.HttpMcpConfiguration
import com.syderix.sberai.mcp.client.McpClientService
import com.syderix.sberai.mcp.client.McpConfiguration
import com.syderix.sberai.mcp.client.McpConfigurationService
import com.syderix.sberai.mcp.client.SbertrackMcpConfiguration
import com.syderix.sberai.mcp.client.SseMcpConfiguration
import com.syderix.sberai.mcp.client.StdioMcpConfiguration
import com.syderix.sberai.mcp.client.TokenBasedMcpConfiguration
import com.syderix.sberai.mcp.client.savePassword
import com.syderix.sberai.service.logging.send
import com.syderix.sberai.widget.TellaVanBundle
import java.awt.BorderLayout
import javax.swing.JComponent
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

class McpServersPanel : Disposable {
    /**
     * The supervisor job keeps one failing child coroutine from cancelling its siblings, and the
     * Main dispatcher keeps table updates on the Swing thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main + CoroutineName("McpServersPanel"))
    /**
     * Holds the coroutine launched by the last reset, so the next reset can cancel it together
     * with its child state collectors.
     */
    private var resetJob: Job? = null

    private val tableModel = ListTableModel<McpConfigurationItem>(
        createEnabledColumn(),
        createStatusColumn(),
        createNameColumn(),
        createDescriptionColumn(),
    )

    private val table = TableView(tableModel)

    val component: JComponent

    init {
        // With sorting on, view row indices can differ from model indices, which is why editServer
        // and removeServer convert them with convertRowIndexToModel.
        tableModel.isSortable = true
        setEmptyText()
        // The add and edit actions read the project from the action's data context; if there is no
        // project, the click does nothing.
        val decorator = ToolbarDecorator.createDecorator(table)
            .setAddAction { anActionButton ->
                anActionButton.dataContext.getData(PlatformDataKeys.PROJECT)?.let { project ->
                    addServer(project)
                }
            }
            .setEditAction { anActionButton ->
                anActionButton.dataContext.getData(PlatformDataKeys.PROJECT)?.let { project ->
                    editServer(project)
                }
            }
            .setRemoveAction { removeServer() }
        val panel = decorator.createPanel()
        // Looks for the first CommonActionsPanel among the decorator's children and puts the beta
        // icon on its east side; if there is none, no icon is added.
        for (component in panel.components) {
            if (component !is CommonActionsPanel) continue
            component.add(JBLabel(AllIcons.General.Beta).apply { border = JBUI.Borders.emptyRight(5) }, BorderLayout.EAST)
            break
        }
        val notificationComponent = McpNotificationPanel()
        component = JBUI.Panels.simplePanel(panel)
            .addToBottom(Wrapper(notificationComponent).apply { border = JBUI.Borders.emptyTop(8) })
    }

    private fun setEmptyText() {
        table.emptyText.run {
            text = TellaVanBundle.message("giga.code.mcp.server.no.configured")
            // The link finds the project from the table's own data context and is ignored when
            // there is none.
            appendSecondaryText(TellaVanBundle.message("giga.code.mcp.server.add"), SimpleTextAttributes.LINK_PLAIN_ATTRIBUTES) {
                val context = DataManager.getInstance().getDataContext(table)
                val project = context.getData(PlatformDataKeys.PROJECT) ?: return@appendSecondaryText
                addServer(project)
            }
            // Shows the first shortcut of the NewElement action as a hint, and shows nothing if
            // that action or shortcut is missing.
            val shortcutSet = ActionManager.getInstance().getAction("NewElement")?.shortcutSet
            val shortcut = shortcutSet?.shortcuts?.firstOrNull()
            if (shortcut != null) {
                appendSecondaryText(" (${KeymapUtil.getShortcutText(shortcut)})", StatusText.DEFAULT_ATTRIBUTES, null)
            }
        }
    }

    private fun addServer(project: Project) {
        val dlg = McpServerEditDialog(project, TellaVanBundle.message("giga.code.mcp.server.new"), StdioMcpConfiguration(), false)
        if (dlg.showAndGet()) {
            // A new row has no client, so it shows no live state until apply runs reset and pairs
            // it with a client.
            tableModel.addRow(McpConfigurationItem(dlg.configuration, null))
            updateTable()
            // The creation event is sent only when the dialog is confirmed, after the row is in
            // the model.
            fireMcpToolCreate(dlg.configuration)
        }
    }

    private fun editServer(project: Project) {
        val mcpServer = table.selectedObject ?: return
        val dlg = McpServerEditDialog(project, TellaVanBundle.message("giga.code.mcp.server.edit"), mcpServer.configuration, true)
        if (dlg.showAndGet()) {
            // The selection is read again after the dialog closes and mapped to a model index. The
            // existing client is kept, so the row's state subscription still matches it.
            val editedRow = table.selectedRow.let { if (it == -1) -1 else table.convertRowIndexToModel(it) }
            if (editedRow != -1) {
                val client = tableModel.getItem(editedRow).client
                tableModel.setItem(editedRow, McpConfigurationItem(dlg.configuration, client))
            }
            updateTable()
        }
    }

    private fun removeServer() {
        // Rows are removed from the highest model index down, so earlier removals don't shift the
        // indices still to be removed.
        table.selectedRows.map(table::convertRowIndexToModel).sortedDescending().forEach { tableModel.removeRow(it) }
        updateTable()
    }

    private fun fireMcpToolCreate(mcpConfiguration: McpConfiguration) {
        val name = mcpConfiguration.name
        // The three address-bearing kinds report their address, and every other configuration type
        // falls to the else branch.
        val commands = when (mcpConfiguration) {
            is AddressBasedMpcConfiguration -> mcpConfiguration.address
            is TokenBasedMcpConfiguration -> mcpConfiguration.address
            is CredentialsBasedMcpConfiguration -> mcpConfiguration.address
            else -> ""
        }
        send("mcp.tool.create", McpToolCreatePayload(name, commands))
    }

    internal fun updateTable() {
        // Repaints every row. It is used for adds, edits and removals and for each client state
        // emission.
        tableModel.fireTableDataChanged()
    }

    fun isModified(): Boolean {
        // Compares the lists element by element in model order, so reordering the model also
        // counts as modified; sorting only the view does not.
        return McpConfigurationService.getInstance().getConfigurations() != tableModel.items.map { it.configuration }
    }

    fun apply() {
        val commands = tableModel.items.map { it.configuration }
        // Secrets are stored before the configuration list is persisted.
        commands.filterIsInstance<TokenBasedMcpConfiguration>().forEach {
            it.savePassword("MCP token", it.token)
            it.savePassword("MCP cert", it.cert)
        }
        commands.filterIsInstance<CredentialsBasedMcpConfiguration>().forEach {
            it.savePassword("MCP password", it.password)
            it.savePassword("MCP cert", it.cert)
        }
        McpConfigurationService.getInstance().setConfigurations(commands)
        // Reloading attaches clients to rows that were added since the last reset and replaces the
        // table items with fresh copies.
        reset()
    }

    override fun dispose() {
        // Cancelling the scope stops all state collectors, and any later launch in it will not
        // run.
        scope.cancel()
    }

    fun reset() {
        // Cancelling the previous job also cancels the collectors it launched, so subscriptions
        // don't pile up across resets.
        resetJob?.cancel()
        resetJob = null
        // Work on copies so that edits in the table don't touch the stored configurations
        val configurations = McpConfigurationService.getInstance().getConfigurations().map {
            // This when has no else branch and must cover every subtype, so a new configuration
            // type needs a branch here.
            when (it) {
                is SseMcpConfiguration -> it.copy()
                is HttpMcpConfiguration -> it.copy()
                is StdioMcpConfiguration -> it.copy()
                is BundledJiraMcpConfiguration -> it.copy()
                is BundledConfluenceMcpConfiguration -> it.copy()
                is SbertrackMcpConfiguration -> it.copy()
            }
        }
        val clients = McpClientService.instance.getClients()
        // Unconfined starts the body at once in the calling thread, so the items are set before
        // reset returns; child launches inherit this dispatcher.
        resetJob = scope.launch(Dispatchers.Unconfined) {
            tableModel.items = configurations.map { config ->
                val client = clients.find { it.serverId == config.id }
                // Each state emission from the client refreshes the whole table; the collector
                // runs as a child of resetJob.
                client?.run { launch { client.state.collect { updateTable() } } }
                McpConfigurationItem(config, client)
            }
        }
    }
}
