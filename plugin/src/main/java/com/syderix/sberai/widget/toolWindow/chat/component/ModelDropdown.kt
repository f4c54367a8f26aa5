/*
 * Shows the configured models of one chat mode in a combo box. refresh rebuilds the list from the
 * app configuration and selects the model whose id ChatSettingsService has stored. The listener
 * writes the user's pick back to those settings and then calls onProfileChanged. Construction
 * installs the listener before the first refresh, so the refreshing flag must hold back selection
 * changes made inside refresh.
 */
package com.syderix.sberai.widget.toolWindow.chat.component

import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.ComboBox
import com.intellij.util.ui.JBUI
import com.syderix.sberai.client.config.model.Configuration
import com.syderix.sberai.service.chat.infra.ChatSettingsService
import com.syderix.sberai.service.chat.infra.displayName
import com.syderix.sberai.service.settings.AppSettingsService
import com.syderix.sberai.widget.toolWindow.chat.model.ChatMode
import java.awt.Component
import javax.swing.DefaultComboBoxModel
import javax.swing.DefaultListCellRenderer
import javax.swing.JList

/**
 * File-private, so only this file can read it.
 */
private const val ROW_HEIGHT = 24

/**
 * Picks the model of the given chat mode from the configured ones; the choice is kept in
 * [ChatSettingsService] and [onProfileChanged] runs after each change made by the user.
 */
class ModelDropdown(
    private val project: Project,
    private val mode: ChatMode,
    private val onProfileChanged: () -> Unit,
) : ComboBox<Configuration.Model>() {
    /**
     * True only while refresh runs. The listener returns early while it is set, so a rebuild never
     * stores a model or calls onProfileChanged.
     */
    private var refreshing = false

    init {
        renderer = object : DefaultListCellRenderer() {
            // Models are shown by displayName; any other value is passed through unchanged.
            override fun getListCellRendererComponent(list: JList<*>?, value: Any?, index: Int, selected: Boolean, focus: Boolean): Component =
                super.getListCellRendererComponent(list, (value as? Configuration.Model)?.displayName ?: value, index, selected, focus).apply {
                    preferredSize = JBUI.size(preferredSize.width, ROW_HEIGHT)
                }
        }
        addActionListener {
            if (refreshing) return@addActionListener
            // A null selection stores nothing.
            val model = selectedItem as? Configuration.Model ?: return@addActionListener
            val settings = service<ChatSettingsService>()
            // Agent mode writes the agent model id, and every other mode writes the chat model id.
            if (mode == ChatMode.AGENT) settings.setAgentModel(model.id) else settings.setChatModel(model.id)
            onProfileChanged()
        }
        refresh()
    }

    /** Reloads the model list from the configuration and selects the stored model. */
    fun refresh() {
        val configuration = AppSettingsService.getInstance().configuration
        val models = if (mode == ChatMode.AGENT) configuration.agent.models else configuration.chat.models
        val settings = service<ChatSettingsService>()
        val selectedId = if (mode == ChatMode.AGENT) settings.getAgentModel() else settings.settings.chatModelId
        refreshing = true
        try {
            model = DefaultComboBoxModel(models.toTypedArray())
            // If no model has the stored id, the selection is null.
            selectedItem = models.firstOrNull { it.id == selectedId }
            // An empty list hides the whole dropdown.
            isVisible = models.isNotEmpty()
        } finally {
            refreshing = false
        }
    }
}
