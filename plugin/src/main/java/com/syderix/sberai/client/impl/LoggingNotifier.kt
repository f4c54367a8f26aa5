/*
 * Routes Notifier warnings and info messages to the SDK logger at matching levels, doing nothing
 * else.
 */
package com.syderix.sberai.client.impl

import com.syderix.sberai.client.logging.Notifier
import com.syderix.sberai.client.util.aiCodeSdkLogger

internal object LoggingNotifier : Notifier {
    override fun warning(text: String) {
        aiCodeSdkLogger.warn(text)
    }

    override fun info(text: String) {
        aiCodeSdkLogger.info(text)
    }
}
