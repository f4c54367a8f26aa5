/*
 * Application-wide message-bus topic that announces a failed sign-in callback to subscribers
 * through signInFailed.
 */
package com.syderix.sberai.service.auth

import com.intellij.openapi.Disposable
import com.intellij.openapi.application.ApplicationManager
import com.intellij.util.messages.Topic

fun interface AuthCallbackErrorListener {

    fun signInFailed()

    companion object {

        @Topic.AppLevel
        val TOPIC = Topic.create(
            "Giga Code Auth Callback Error Topic",
            AuthCallbackErrorListener::class.java
        )

        // The connection belongs to the disposable, so the handler stops receiving events once
        // that is disposed.
        fun subscribe(disposable: Disposable, handler: AuthCallbackErrorListener) {
            ApplicationManager.getApplication().messageBus
                .connect(disposable)
                .subscribe(TOPIC, handler)
        }
    }
}
