package com.syderix.sberai.service.limits

import com.intellij.openapi.Disposable
import com.intellij.openapi.application.ApplicationManager
import com.intellij.util.messages.Topic

fun interface TokenLimitListener {
    companion object {
        @Topic.AppLevel
        val TOPIC: Topic<TokenLimitListener> =
            Topic.create("Giga Code Token Limit Topic", TokenLimitListener::class.java)

        /** Subscribes [handler] to [TOPIC] until [disposable] is disposed. */
        fun subscribe(disposable: Disposable, handler: TokenLimitListener) {
            // The connection is bound to disposable and closes when it is disposed, so no manual
            // unsubscribe is needed.
            ApplicationManager.getApplication().messageBus.connect(disposable)
                .subscribe(TOPIC, handler)
        }
    }

    /** Called when the tracked token limit snapshot changes. */
    fun onLimitUpdated(snapshot: TokenLimitService.Snapshot)
}
