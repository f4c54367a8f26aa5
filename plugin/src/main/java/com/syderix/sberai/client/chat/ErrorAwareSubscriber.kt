/*
 * A Flow subscriber of strings that also exposes a nullable throwable.
 */
package com.syderix.sberai.client.chat

import java.util.concurrent.Flow

interface ErrorAwareSubscriber : Flow.Subscriber<String> {
    val error: Throwable?
}
