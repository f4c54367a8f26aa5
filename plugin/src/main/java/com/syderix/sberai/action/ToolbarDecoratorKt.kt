@file:JvmName("ToolbarDecoratorKt")

package com.syderix.sberai.action

import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.project.DumbAwareAction
import com.intellij.ui.ToolbarDecorator
import javax.swing.Icon

/** Adds a toolbar button running [action]; [updater], when given, decides whether it is enabled. */
fun ToolbarDecorator.addExtraAction(
    icon: Icon,
    text: String,
    updater: ((AnActionEvent) -> Boolean)? = null,
    action: (AnActionEvent) -> Unit,
): ToolbarDecorator = addExtraAction(object : DumbAwareAction(text, text, icon) {
    override fun update(e: AnActionEvent) {
        e.presentation.isEnabled = updater?.invoke(e) ?: true
    }

    override fun actionPerformed(e: AnActionEvent) = action(e)
})
