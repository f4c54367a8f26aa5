/*
 * Records one settings change as a plugin event. extension() packs the setting name, the old and
 * new values and the source into a new map on every call.
 */
package com.syderix.sberai.service.logging.model.event

import java.util.UUID

class ChangeSettingsEvent(
    uuid: UUID,
    var settingName: String,
    var source: Source,
    var oldValue: String,
    var newValue: String
) : BasePluginEvent<Map<String, Any>>(uuid) {

    enum class Source {
        SETTINGS,
        NOTIFICATION,
    }

    override fun extension(): Map<String, Any> {
        val extension = mutableMapOf<String, Any>()
        extension["settingName"] = settingName
        extension["oldValue"] = oldValue
        extension["newValue"] = newValue
        // The source is stored lowercased, so NOTIFICATION becomes "notification".
        extension["source"] = source.name.lowercase()
        return extension
    }
}
