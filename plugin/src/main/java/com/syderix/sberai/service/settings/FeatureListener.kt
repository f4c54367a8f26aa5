/*
 * Declares a project-level message-bus topic that announces feature changes. subscribe wraps a
 * plain callback as a listener on a connection tied to the given Disposable, so the subscription
 * ends when that Disposable is disposed.
 */
package com.syderix.sberai.service.settings

import com.intellij.openapi.Disposable
import com.intellij.openapi.project.Project
import com.intellij.util.messages.Topic

fun interface FeatureListener {

    fun update()

    companion object {

        fun subscribe(
            project: Project,
            disposable: Disposable,
            onUpdate: () -> Unit,
        ) {

            val customListener = FeatureListener { onUpdate() }

            project.messageBus.connect(disposable).subscribe(TOPIC, customListener)
        }

        @Topic.ProjectLevel
        val TOPIC: Topic<FeatureListener> = Topic.create(
            "Giga Code Feature Topic",
            FeatureListener::class.java
        )
    }
}
