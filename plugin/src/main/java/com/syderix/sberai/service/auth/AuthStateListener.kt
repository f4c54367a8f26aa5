/*
 * Application-wide message-bus topic that broadcasts AuthState changes; subscribe connects through
 * the given disposable, so the handler is removed when that disposable is disposed.
 */
package com.syderix.sberai.service.auth

import com.intellij.openapi.Disposable
import com.intellij.openapi.application.ApplicationManager
import com.intellij.util.messages.Topic

fun interface AuthStateListener {

    fun stateChanged(state: AuthState)

    companion object {

        @Topic.AppLevel
        val TOPIC = Topic.create(
            "Giga Code Auth State Topic",
            AuthStateListener::class.java
        )

        fun subscribe(disposable: Disposable, handler: AuthStateListener) {
            ApplicationManager.getApplication().messageBus
                .connect(disposable)
                .subscribe(TOPIC, handler)
        }
    }
}
