/*
 * Carries sampled thread states plus an elapsed time as a plugin event; extension() copies both
 * fields unchanged into an Extension payload for the base event.
 */
package com.syderix.sberai.service.logging.model.event

data class ProfilerEvent(
    val threads: List<Companion.ProfiledThread>,
    val timePassed: Long
): BasePluginEvent<ProfilerEvent.Extension>() {
    data class Extension(
        val threads: List<Companion.ProfiledThread>,
        val timePassed: Long
    )

    override fun extension(): Extension {
        return Extension(
            threads = threads,
            timePassed = timePassed
        )
    }

    companion object {
        /**
         * One thread's sample: the three lock fields may be null, and each stack frame is kept as
         * a single string.
         */
        data class ProfiledThread(
            val name: String,
            val state: String,
            val lockName: String?,
            val lockOwnerName: String?,
            val lockInfo: String?,
            val cpuTimeDelta: Long,
            val cpuUsage: Float,
            val stackTrace: List<ProfiledStackElement>,
        )

        data class ProfiledStackElement(
            val value: String
        )
    }
}
