/*
 * Builds the chat dump telemetry event by turning one ChatDumpEventType into DumpPayload's
 * reaction and flag fields. The JvmName annotation fixes the name of the file's facade class as
 * seen from Java.
 */
@file:JvmName("DumpPayloadKt")

package com.syderix.sberai.service.logging.model.telemetry

import com.syderix.sberai.client.logging.model.event.TelemetryEvent

internal fun createChatDumpEvent(
    eventType: ChatDumpEventType,
    role: DumpPayload.Role,
    content: String?,
): TelemetryEvent {
    // The source and event names are fixed, so every dump is reported as chat.dump. The reaction
    // and each flag compare against a different enum constant, so at most one of them reflects the
    // event type. For example, COPY gives reaction NONE, isCopy true and both insert flags false.
    // A null content is sent as an empty string.
    return TelemetryEvent.createEvent(
        "tellavan-plugin-jetbrains",
        "chat.dump",
        DumpPayload(
            reaction = when (eventType) {
                ChatDumpEventType.LIKE -> DumpPayload.Reaction.LIKE
                ChatDumpEventType.DISLIKE -> DumpPayload.Reaction.DISLIKE
                else -> DumpPayload.Reaction.NONE
            },
            isCopy = eventType == ChatDumpEventType.COPY,
            isInsertedCurrentFile = eventType == ChatDumpEventType.INSERT_INTO_CURRENT_FILE,
            isInsertedNewFile = eventType == ChatDumpEventType.SAVE_TO_FILE,
            role = role,
            content = content ?: "",
        )
    )
}
