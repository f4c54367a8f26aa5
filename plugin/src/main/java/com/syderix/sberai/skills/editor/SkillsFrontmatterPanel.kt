/*
 * A Swing panel with one labelled combo box that maps the skill invocation choice onto two flags.
 * A user selection calls onInvocationChanged only when it differs from the last known choice.
 * setInvocation updates the combo without calling back, and relies on the suppressEvents flag and
 * lastSelection that the combo's listener checks.
 */
package com.syderix.sberai.skills.editor

import com.intellij.openapi.ui.ComboBox
import com.intellij.util.ui.JBUI
import com.syderix.sberai.widget.TellaVanBundle
import java.awt.FlowLayout
import javax.swing.JLabel
import javax.swing.JPanel

/**
 * Shared GUI for skill frontmatter fields.
 *
 * Fields:
 * 1. Invocable by (combo) — User & Model / User only / Model only
 *
 * Subclasses:
 * - [SkillsMarkdownEditorHeader] — SKILL.md files (on-disk sync)
 */
open class SkillsFrontmatterPanel : JPanel() {

    /**
     * Receives the chosen entry's two flags; while null, selections are still tracked but reported
     * nowhere.
     */
    var onInvocationChanged: ((userInvocable: Boolean, disableModelInvocation: Boolean) -> Unit)? = null

    /**
     * The listener reads fields initialised below this one; it only runs on later selection
     * events, after construction has finished.
     */
    private val invocationCombo = ComboBox(InvocableBy.entries.toTypedArray()).apply {
        addActionListener {
            if (!suppressEvents) {
                val selected = selectedItem as? InvocableBy ?: return@addActionListener
                // Swing fires an action event even when the same entry is picked again; picking
                // USER_ONLY twice calls back once.
                if (selected != lastSelection) {
                    lastSelection = selected
                    onInvocationChanged?.invoke(selected.userInvocable, selected.disableModelInvocation)
                }
            }
        }
    }

    private var suppressEvents = false
    /**
     * Starts equal to the combo's initial selection, its first entry.
     */
    private var lastSelection: InvocableBy = InvocableBy.USER_AND_MODEL

    init {
        layout = FlowLayout(FlowLayout.LEFT, JBUI.scale(8), 0)
        border = JBUI.Borders.empty(4, 8)

        add(JLabel(TellaVanBundle.message("giga.code.skills.frontmatter.invocable.label")))
        add(invocationCombo)
    }

    /**
     * Sets the invocation combo from [userInvocable] and [disableModelInvocation] flags.
     * Does NOT fire [onInvocationChanged] — callers must sync their own state.
     */
    fun setInvocation(userInvocable: Boolean, disableModelInvocation: Boolean) {
        withSuppressedEvents {
            InvocableBy.from(userInvocable, disableModelInvocation).also {
                // Recording the value before selecting it means a later user pick of the same
                // entry does not fire.
                lastSelection = it
                invocationCombo.selectedItem = it
            }
        }
    }

    /**
     * The finally clears the flag even if the block throws, so later user selections are still
     * reported.
     */
    private inline fun withSuppressedEvents(block: () -> Unit) {
        suppressEvents = true
        try {
            block()
        } finally {
            suppressEvents = false
        }
    }

    /**
     * toString returns the fixed English label, which the combo shows for each entry.
     */
    enum class InvocableBy(
        private val label: String,
        val userInvocable: Boolean,
        val disableModelInvocation: Boolean,
    ) {
        USER_AND_MODEL("User & Model", true, false),
        USER_ONLY("User only", true, true),
        MODEL_ONLY("Model only", false, false);

        override fun toString() = label

        companion object {
            /**
             * Checks userInvocable first, so (false, true) gives MODEL_ONLY and reads back as
             * (false, false); (true, true) gives USER_ONLY.
             */
            fun from(userInvocable: Boolean, disableModelInvocation: Boolean) = when {
                !userInvocable         -> MODEL_ONLY
                disableModelInvocation -> USER_ONLY
                else                   -> USER_AND_MODEL
            }
        }
    }
}
