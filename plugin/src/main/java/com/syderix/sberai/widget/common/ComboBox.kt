package com.syderix.sberai.widget.common

import com.syderix.sberai.client.logging.model.event.TelemetryEventPayload
import com.syderix.sberai.service.logging.model.telemetry.SettingTelemetryEventPayload
import com.syderix.sberai.service.logging.send

/**
 * [ComboBox] provides capability to send telemetry events upon selection changes.
 */
class ComboBox(
    private val eventId: String,
    private val eventPayloadFactory: (Any?, Any?) -> TelemetryEventPayload = defaultPayload()
) : com.intellij.openapi.ui.ComboBox<Any>() {

    /**
     * Sets the selected item without sending a telemetry event.
     * @param anObject the list object to select; null clears the selection
     */
    fun setSelectedItemIgnoreLogging(anObject: Any?) {
        super.setSelectedItem(anObject)
    }

    /**
     * Sets the selected item. A telemetry event is sent when a previous selection
     * is replaced by a different item.
     * @param anObject the list object to select; null clears the selection
     */
    override fun setSelectedItem(anObject: Any?) {
        val oldSelection = selectedItem
        super.setSelectedItem(anObject)
        // No event for the first selection (old value null) or for re-selecting an equal item.
        if (oldSelection != null && oldSelection != anObject) {
            send(eventId, eventPayloadFactory(oldSelection, anObject))
        }
    }
}

/**
 * Null values become the string "null" through Kotlin's nullable toString.
 */
internal fun defaultPayload(): (Any?, Any?) -> SettingTelemetryEventPayload = { oldSelection, anObject ->
    SettingTelemetryEventPayload(oldSelection.toString(), anObject.toString())
}
