package com.syderix.sberai.testgen.events

import com.syderix.sberai.service.logging.model.event.saluteye.SaluteEyeEventProperties

/**
 * Sealed, so all testgen event types live in this package and module.
 */
sealed interface TestgenEventProperties : SaluteEyeEventProperties {

    /**
     * A version of metric.
     * Useful to distinguish between old and new metrics after update.
     */
    val metricVersion: Int

}
