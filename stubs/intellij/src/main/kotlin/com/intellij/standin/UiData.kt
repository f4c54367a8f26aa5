// Stand-in for the IntelliJ Platform: data contexts of Swing components and running actions from the UI.
package com.intellij.standin

import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.actionSystem.Presentation
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectManager
import java.awt.Component
import java.awt.event.InputEvent
import javax.swing.JComponent

object UiData {
    private val log = Logger.getInstance(UiData::class.java)

    /** Client property a window puts on its root pane so that components inside it know their project. */
    const val PROJECT_PROPERTY = "standin.project"

    /** The project of the window holding [component], else the only open project. */
    fun projectOf(component: Component?): Project? {
        var c = component
        while (c != null) {
            ((c as? JComponent)?.getClientProperty(PROJECT_PROPERTY) as? Project)?.let { return it }
            c = c.parent
        }
        return ProjectManager.getInstance().openProjects.singleOrNull()
    }

    fun dataContext(component: Component?): DataContext = dataContext(projectOf(component))

    fun dataContext(project: Project?): DataContext = DataContext { id ->
        if (id == CommonDataKeys.PROJECT.name) project else null
    }

    /** Updates [action] and, if it stays enabled, performs it, as the IDE does for a click or a shortcut. */
    fun perform(action: AnAction, component: Component?, place: String, input: InputEvent? = null, presentation: Presentation? = null) =
        perform(action, dataContext(component), place, input, presentation)

    fun perform(action: AnAction, context: DataContext, place: String, input: InputEvent? = null, presentation: Presentation? = null) {
        try {
            val event = update(action, context, place, input, presentation)
            if (event.presentation.isEnabled) action.actionPerformed(event)
        } catch (e: Exception) {
            log.error("Action ${action.javaClass.name} failed", e)
        }
    }

    /** Updates [action] as the IDE does before it shows or runs it; the event carries the presentation it set. */
    fun update(action: AnAction, context: DataContext, place: String, input: InputEvent? = null, presentation: Presentation? = null): AnActionEvent =
        AnActionEvent(input, context, place, presentation ?: action.templatePresentation.clone(), ActionManager.getInstance(), input?.modifiersEx ?: 0)
            .also(action::update)
}
