/*
 * Logs a plugin install, disable or uninstall. extension() wraps the lifecycle type in a small
 * data class rather than a map.
 */
package com.syderix.sberai.service.logging.model.event

import java.util.UUID

class LifecycleEvent(
    uuid: UUID?,
    var lifecycle: LifecycleEventType,
) : BasePluginEvent<LifecycleEvent.Extension>(uuid) {

    enum class LifecycleEventType(name: String) {
        DISABLE("Disable"),
        UNINSTALL("Uninstall"),
        INSTALL("Install")
    }

    override fun extension(): Extension {
        return Extension(lifecycle)
    }

    data class Extension(
        val lifecycle: LifecycleEventType,
    )
}
