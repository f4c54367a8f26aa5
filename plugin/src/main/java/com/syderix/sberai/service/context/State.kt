/*
 * Records when the service was last started, stopped and health-checked, plus a restart count,
 * with every member synchronized on the instance. Callers report events through the mark methods
 * and poll the readiness predicates, which all demand a health check newer than both the last
 * start and the last stop.
 */
package com.syderix.sberai.service.context

import java.time.Duration
import java.time.Instant

class State {

    private var healthFlag: Boolean = false
    /**
     * Backdated by the cooldowns so elapsed-time checks pass right after construction.
     */
    private var startedAt: Instant = Instant.now().minus(ContextManagerService.START_DURATION)
    private var stoppedAt: Instant = Instant.now().minus(ContextManagerService.STOP_DURATION)
    private var healthCheckedAt: Instant = Instant.now().minusSeconds(30)

    private var restartCounter: Int = 0

    @get:Synchronized
    val healthy: Boolean get() = healthFlag

    @get:Synchronized
    val sinceStarted get() = Duration.between(startedAt, Instant.now())

    @get:Synchronized
    val sinceStopped get() = Duration.between(stoppedAt, Instant.now())

    @Synchronized
    fun isHealthChecked() = healthCheckedAt > startedAt && healthCheckedAt > stoppedAt

    @Synchronized
    fun isReadyToStart() = !healthFlag &&
            isHealthChecked() &&
            sinceStarted >= ContextManagerService.START_DURATION &&
            sinceStopped >= ContextManagerService.STOP_DURATION &&
            stoppedAt >= startedAt

    @Synchronized
    fun isReadyToStop() = !healthFlag &&
            isHealthChecked() &&
            sinceStopped >= ContextManagerService.STOP_DURATION &&
            sinceStarted >= ContextManagerService.START_DURATION &&
            startedAt >= stoppedAt

    @Synchronized
    fun isReadyToSwitchOff() = isReadyToStart() &&
            restartCounter > 10

    @Synchronized
    fun markHealthy(value: Boolean) {
        healthFlag = value
        healthCheckedAt = Instant.now()
        if (value) restartCounter = 0
    }

    @Synchronized
    fun markStopped() {
        stoppedAt = Instant.now()
    }

    @Synchronized
    fun markStarted() {
        startedAt = Instant.now()
        restartCounter++
    }

    @Synchronized
    fun markSwitchedOff() {
        restartCounter = 0
    }

}
