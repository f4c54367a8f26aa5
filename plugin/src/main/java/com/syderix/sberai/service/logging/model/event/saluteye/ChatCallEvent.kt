package com.syderix.sberai.service.logging.model.event.saluteye

import com.fasterxml.jackson.databind.PropertyNamingStrategies
import com.fasterxml.jackson.databind.annotation.JsonNaming

/**
 * Событие запроса к чату.
 */
@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy::class)
data class ChatCallEvent(
    val model: String,
    val requestQuantity: String,
    val responseQuantity: String,
    val analyzedResponseQuantity: String,
    val likeQuantity: String,
    var dislikeQuantity: String,
    val copyQuantity: String,
    val copyChars: String,
    val copyLinesQuantity: String,
    val insertQuantity: String,
    val newFileQuantity: String,
    val commandQuantity: String,
    val codeSnippet: String,
    val metricVersion: String,
    val pluginVersion: String? = null
) : SaluteEyeEventProperties
