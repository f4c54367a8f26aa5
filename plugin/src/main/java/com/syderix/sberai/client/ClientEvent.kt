package com.syderix.sberai.client

/**
 * Event the client reports to its host: sign-in updates, tokens, user notifications and properties.
 */
sealed interface ClientEvent

/** Receives every [ClientEvent] the client raises. */
fun interface ClientEventHandler {
    fun handle(event: ClientEvent)
}
