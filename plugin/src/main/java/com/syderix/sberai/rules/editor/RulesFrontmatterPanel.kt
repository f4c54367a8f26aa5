/*
 * Shows a left-aligned row with two labelled combo boxes: one for a rule's apply mode and one for
 * its chat mode. Each box lists every entry of its enum and shows it as localized text. When the
 * user picks a value, the private rule copy used for telemetry is updated first, and then the
 * matching nullable callback runs. setApplyMode and setRuleMode change a selection from code while
 * suppressEvents is raised, so those changes reach neither the rule copy nor the callbacks.
 */
package com.syderix.sberai.rules.editor

import com.intellij.util.ui.JBUI
import com.syderix.sberai.rules.model.Rule
import com.syderix.sberai.rules.service.isGlobalRulePath
import com.syderix.sberai.service.logging.model.telemetry.RulesTelemetry
import com.syderix.sberai.widget.TellaVanBundle
import com.syderix.sberai.widget.common.ComboBox
import java.awt.Component
import java.awt.FlowLayout
import java.nio.file.Path
import javax.swing.DefaultComboBoxModel
import javax.swing.DefaultListCellRenderer
import javax.swing.JLabel
import javax.swing.JList
import javax.swing.JPanel

/** Панель с полями rule'а.
 *
 * Содержит два combobox'а: режим применения (Always/Off) и режим чата (Agent/Ask/All)
 *
 * При любом изменении значения создаётся копия текущего rule в [rule] и вызываются collback'и [onApplyModeChanged] и [onRuleModeChanged]. */
open class RulesFrontmatterPanel(rulePath: Path) : JPanel(FlowLayout(FlowLayout.LEFT, JBUI.scale(8), JBUI.scale(4))) {
    /**
     * Starts with only a path and a type chosen from that path: GLOBAL when isGlobalRulePath
     * holds, PROJECT otherwise. Each later user selection replaces it with a copy that carries the
     * new mode, and both telemetry lambdas read it.
     */
    private var rule: Rule = Rule(
        path = rulePath,
        type = if (rulePath.isGlobalRulePath()) Rule.Type.GLOBAL else Rule.Type.PROJECT
    )
    // Используется для игнорирования событий при установке Combobox'ов
    var suppressEvents = false

    // Callback'и для отслеживания изменений
    var onApplyModeChanged: ((Rule.ApplyMode) -> Unit)? = null
    var onRuleModeChanged: ((Rule.ChatMode) -> Unit)? = null

    /**
     * The trailing lambda receives the old and new selections and builds a payload from the
     * current rule, with their toString text lowercased; a null selection passes null.
     */
    private val applyComboBox = ComboBox(
        eventId = "settings.rules.apply.changed"
    ) { oldValue, newValue ->
        with(RulesTelemetry) { rule.toTelemetryPayload(
            oldValue = oldValue?.toString()?.lowercase(),
            newValue = newValue?.toString()?.lowercase(),
        ) }
    }.apply {
        model = DefaultComboBoxModel(Rule.ApplyMode.entries.toTypedArray())
        renderer = enumRenderer<Rule.ApplyMode> { applyText(it) }
        // An action event that arrives while suppressEvents is true, such as one from
        // setApplyMode, is ignored, so the rule copy and the callback stay untouched.
        addActionListener {
            if (suppressEvents) return@addActionListener
            rule = rule.copy(applyMode = selectedItem as Rule.ApplyMode)
            val mode = selectedItem as? Rule.ApplyMode ?: return@addActionListener
            onApplyModeChanged?.invoke(mode)
        }
    }

    private val modeComboBox = ComboBox(
        eventId = "settings.rules.mode.changed"
    ) { oldValue, newValue ->
        with(RulesTelemetry) { rule.toTelemetryPayload(
            oldValue = oldValue?.toString()?.lowercase(),
            newValue = newValue?.toString()?.lowercase(),
        ) }
    }.apply {
        model = DefaultComboBoxModel(Rule.ChatMode.entries.toTypedArray())
        renderer = enumRenderer<Rule.ChatMode> { modeText(it) }
        addActionListener {
            if (suppressEvents) return@addActionListener
            // Same order as the apply box: the rule copy takes the new chat mode before
            // onRuleModeChanged runs, and nothing else happens when no callback is set.
            rule = rule.copy(mode = selectedItem as Rule.ChatMode)
            val mode = selectedItem as? Rule.ChatMode ?: return@addActionListener
            onRuleModeChanged?.invoke(mode)
        }
    }

    fun setApplyMode(mode: Rule.ApplyMode) {
        withSuppressedEvents {
            applyComboBox.setSelectedItemIgnoreLogging(mode)
        }
    }

    fun setRuleMode(mode: Rule.ChatMode) {
        withSuppressedEvents {
            modeComboBox.setSelectedItemIgnoreLogging(mode)
        }
    }

    /**
     * The finally block lowers the flag even if the selection throws, so later user changes are
     * not silently dropped.
     */
    private inline fun withSuppressedEvents(block: () -> Unit) {
        suppressEvents = true
        try {
            block()
        } finally {
            suppressEvents = false
        }
    }

    private fun applyText(mode: Rule.ApplyMode): String = when (mode) {
        Rule.ApplyMode.ALWAYS -> TellaVanBundle.message("giga.code.rules.apply.always")
        Rule.ApplyMode.OFF -> TellaVanBundle.message("giga.code.rules.apply.off")
    }

    private fun modeText(mode: Rule.ChatMode): String = when (mode) {
        Rule.ChatMode.AGENT -> TellaVanBundle.message("giga.code.rules.mode.agent")
        Rule.ChatMode.ASK -> TellaVanBundle.message("giga.code.rules.mode.ask")
        Rule.ChatMode.ALL -> TellaVanBundle.message("giga.code.rules.mode.all")
    }

    /**
     * Builds one renderer per enum that keeps the default cell look and only swaps the label text;
     * a null value, as for an empty selection, shows an empty string.
     */
    private fun <T> enumRenderer(text: (T) -> String) = object : DefaultListCellRenderer() {
        @Suppress("UNCHECKED_CAST")
        override fun getListCellRendererComponent(
            list: JList<*>?,
            value: Any?,
            index: Int,
            isSelected: Boolean,
            cellHasFocus: Boolean,
        ): Component {
            val component = super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus)
            (component as JLabel).text = (value as? T)?.let(text) ?: ""
            return component
        }
    }

    /**
     * Runs after the property initializers above, so both combo boxes already exist. Children go
     * left to right: apply label, apply box, mode label, mode box.
     */
    init {
        border = JBUI.Borders.empty(4, 8)
        add(JLabel(TellaVanBundle.message("giga.code.rules.apply.label")))
        add(applyComboBox)
        add(JLabel(TellaVanBundle.message("giga.code.rules.mode.label")))
        add(modeComboBox)
    }
}
