// Stand-in for the IntelliJ Platform.
package com.intellij.openapi.wm.impl.status

import com.intellij.openapi.project.Project
import com.intellij.openapi.wm.StatusBar
import com.intellij.openapi.wm.StatusBarWidget

/**
 * install only stores the status bar in this stub, whereas the platform's EditorBasedWidget also
 * subscribes the widget to the project's file editor events.
 */
abstract class EditorBasedWidget(protected val project: Project) : StatusBarWidget {
    @JvmField protected var myStatusBar: StatusBar? = null

    override fun install(statusBar: StatusBar) { myStatusBar = statusBar }
}
