/*
 * One completion event's record, serialized per line: creation time, file position, offered
 * predictions and context.
 */
package com.syderix.sberai.service.generation.rnd

import java.time.Instant

data class CompletionInfo(
    var datetime: Instant = Instant.now(),
    var fileName: String? = null,
    var line: Int = 0,
    var column: Int = 0,
    var predictions: List<PredictionInfo> = emptyList(),
    var context: String? = null
)
