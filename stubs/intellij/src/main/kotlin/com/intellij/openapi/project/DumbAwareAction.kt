// Stand-in for the IntelliJ Platform.
package com.intellij.openapi.project

import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import java.util.function.Consumer
import javax.swing.Icon

abstract class DumbAwareAction : AnAction, DumbAware {
    constructor() : super()
    constructor(text: String?) : super(text)
    constructor(icon: Icon?) : super(icon)
    constructor(text: String?, description: String?, icon: Icon?) : super(text, description, icon)

    override val isDumbAware: Boolean get() = true

    companion object {
        @JvmStatic
        fun create(text: String?, actionPerformed: Consumer<in AnActionEvent>): DumbAwareAction = object : DumbAwareAction(text) {
            override fun actionPerformed(e: AnActionEvent) = actionPerformed.accept(e)
        }

        @JvmStatic
        fun create(actionPerformed: Consumer<in AnActionEvent>): DumbAwareAction = create(null, actionPerformed)
    }
}
