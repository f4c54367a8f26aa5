package com.syderix.sberai.action

import com.intellij.openapi.actionSystem.AnActionEvent
import com.syderix.sberai.widget.action.telemetry.TelemetryData
import com.syderix.sberai.widget.action.telemetry.fireEvent
import java.util.function.Supplier
import javax.swing.Icon

/**
 * Dumb-aware action built from a lambda; sends its telemetry event (if any) before running, and
 * re-reads its text and description on each update.
 */
open class DumbAwareAction(
    private val telemetryDataProvider: (() -> TelemetryData?)? = null,
    private val text: Supplier<String>? = null,
    private val description: Supplier<String>? = null,
    icon: Icon? = null,
    private val actionPerformed: (AnActionEvent) -> Unit,
) : com.intellij.openapi.project.DumbAwareAction(text?.get(), description?.get(), icon) {

    override fun update(e: AnActionEvent) {
        text?.let { e.presentation.text = it.get() }
        description?.let { e.presentation.description = it.get() }
    }

    override fun actionPerformed(e: AnActionEvent) {
        telemetryDataProvider?.fireEvent()
        actionPerformed.invoke(e)
    }
}
