/*
 * Five constants: two reactions, then copy, insert and save actions.
 */
package com.syderix.sberai.service.logging.model.telemetry

enum class ChatDumpEventType {
    LIKE,
    DISLIKE,
    COPY,
    INSERT_INTO_CURRENT_FILE,
    SAVE_TO_FILE
}
