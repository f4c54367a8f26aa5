package com.syderix.sberai.client.impl

import com.syderix.sberai.client.ClientEvent
import com.syderix.sberai.client.ClientEventHandler
import com.syderix.sberai.client.UserPropertyUpdate
import com.syderix.sberai.client.util.aiCodeSdkLogger

/**
 * Events pass through this wrapper first; with a null handler they are still logged and user ids
 * are still persisted.
 */
internal class LoggingClientEventHandler(private val handler: ClientEventHandler?) : ClientEventHandler {
    override fun handle(event: ClientEvent) {
        // just print to debug log
        aiCodeSdkLogger.debug(event.toString())

        if (event is UserPropertyUpdate.Id) {
            // save changed userId to preferences
            UserDevicePrefs.userId = event.userId
        }

        // delegate to client handler
        handler?.handle(event)
    }
}
