// Stand-in for the IntelliJ Platform: knows the frame the stand-in IDE shows for each project.
package com.intellij.openapi.wm

import com.intellij.openapi.project.Project
import java.awt.Window
import java.util.concurrent.ConcurrentHashMap
import javax.swing.JFrame

open class WindowManager {
    private val frames = ConcurrentHashMap<Project, JFrame>()

    fun getFrame(project: Project?): JFrame? = project?.let { frames[it] }
    fun setFrame(project: Project, frame: JFrame?) { if (frame == null) frames.remove(project) else frames[project] = frame }
    fun suggestParentWindow(project: Project?): Window? = getFrame(project) ?: frames.values.firstOrNull()

    companion object {
        private val instance = WindowManager()
        @JvmStatic fun getInstance(): WindowManager = instance
    }
}
