// Stand-in for the IntelliJ Platform.
package com.intellij.openapi.actionSystem

import com.intellij.openapi.project.Project
import java.awt.event.InputEvent

open class AnActionEvent(
    val inputEvent: InputEvent?,
    val dataContext: DataContext,
    val place: String,
    val presentation: Presentation,
    val actionManager: ActionManager,
    val modifiers: Int,
) {
    val project: Project? get() = getData(CommonDataKeys.PROJECT)

    fun <T> getData(key: DataKey<T>): T? = key.getData(dataContext)

    fun <T> getRequiredData(key: DataKey<T>): T = getData(key) ?: error("${key.name} is not available")

    companion object {
        // Has no input event and zero modifiers; a null presentation becomes a new one.
        @JvmStatic
        fun createFromDataContext(place: String, presentation: Presentation?, dataContext: DataContext): AnActionEvent =
            AnActionEvent(null, dataContext, place, presentation ?: Presentation(), ActionManager.getInstance(), 0)
    }
}
