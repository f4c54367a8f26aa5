/*
 * Defines a project-level message bus topic for settings events; only update must be implemented,
 * and subscribe binds the connection to the given Disposable so it ends when that is disposed.
 */
package com.syderix.sberai.service.settings

import com.intellij.openapi.Disposable
import com.intellij.openapi.project.Project
import com.intellij.util.messages.Topic

fun interface SettingsListener {
    fun requested() {}

    fun update()

    fun failed() {}

    companion object {
        @Topic.ProjectLevel
        val TOPIC: Topic<SettingsListener> =
            Topic.create("Giga Code Settings Topic", SettingsListener::class.java)

        fun subscribe(project: Project, disposable: Disposable, handler: SettingsListener) {
            project.messageBus.connect(disposable)
                .subscribe(TOPIC, handler)
        }
    }
}
