/*
 * Reports which timeout kind occurred; extension() wraps that kind as the base event's Extension
 * payload.
 */
package com.syderix.sberai.service.logging.model.event

data class TimeoutEvent(
    val kind: Kind
) : BasePluginEvent<TimeoutEvent.Extension>() {
    enum class Kind {
        POOL,
        READ,
        CONNECT
    }

    data class Extension(
        val kind: Kind
    )

    override fun extension(): Extension {
        return Extension(kind = kind)
    }
}
