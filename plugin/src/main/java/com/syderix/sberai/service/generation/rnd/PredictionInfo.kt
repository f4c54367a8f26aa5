/*
 * One offered completion: source, lookup text, and source-specific detail (empty by default).
 */
package com.syderix.sberai.service.generation.rnd

data class PredictionInfo(
    var completionInfoType: PredictionSourceType,
    var lookUpString: String? = null,
    var detail: String = ""
)
