/*
 * Logging settings whose only field is the worker delay, which defaults to ten seconds.
 */
package com.syderix.sberai.client

import java.time.Duration

data class LoggingProperties(
    val workerDelay: Duration = Duration.ofSeconds(10L)
)
