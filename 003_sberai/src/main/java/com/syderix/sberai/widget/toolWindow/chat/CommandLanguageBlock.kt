/*
 * Lists one labelled combo box per chat command whose `lang` argument offers a non-empty `default`
 * choice list, preselecting the language already stored in the given settings. `buildModels` reads
 * the commands from `ChatCommandService` and applies the saved languages. `populate` turns the
 * models into rows, and each combo writes later picks back into the live `ChatSettingsService`
 * settings.
 */
package com.syderix.sberai.widget.toolWindow.chat

import com.intellij.openapi.components.service
import com.intellij.ui.layout.panel
import com.syderix.sberai.service.chat.infra.ChatSettingsService
import java.awt.BorderLayout
import javax.swing.ComboBoxModel
import javax.swing.DefaultComboBoxModel
import javax.swing.JComboBox
import javax.swing.JPanel

/**
 * Panel that lets the user pick the language of each chat command that has a `lang` argument.
 */
class CommandLanguageBlock : JPanel(BorderLayout()) {
    fun populate(settings: ChatSettingsService.ChatSettings) {
        // Clears earlier rows so repeated calls rebuild the block instead of stacking panels.
        removeAll()
        val models = buildModels(settings)

        val dialogPanel = panel {
            models.forEach { (name, model) ->
                val combo = JComboBox(model)
                combo.addActionListener {
                    // `computeIfPresent` only replaces an existing entry, so a command with no
                    // stored language never gets one written here.
                    service<ChatSettingsService>().settings.commandLanguages.computeIfPresent(name) { _, _ -> selectedLanguage(combo) }
                }
                row(name) {
                    component(combo)
                }
            }
        }

        add(dialogPanel, BorderLayout.CENTER)
    }

    /**
     * Falls back to "ru" when nothing is selected or the selection is not a String.
     */
    private fun selectedLanguage(combo: JComboBox<String>) = combo.selectedItem as? String ?: "ru"

    private fun buildModels(settings: ChatSettingsService.ChatSettings): Map<String, ComboBoxModel<String>> {
        val command2Comboxes = mutableMapOf<String, ComboBoxModel<String>>()

        // Sorting the names orders the rows alphabetically; a command without a `lang` argument or
        // `default` choices gets no model.
        service<ChatCommandService>().commands.let { commands ->
            commands.keys.sorted().forEach { name ->
                commands[name]?.arguments?.firstOrNull{ it.name == "lang" }?.choices?.get("default")?.let {
                    if(it.isNotEmpty()) {
                        command2Comboxes[name] = DefaultComboBoxModel<String>(it.toTypedArray())
                    }
                }
            }
        }

        // Saved languages for commands without a model are ignored.
        settings.commandLanguages.forEach { (command, lang) ->
            command2Comboxes[command]?.selectedItem = lang
        }
        return command2Comboxes
    }
}
