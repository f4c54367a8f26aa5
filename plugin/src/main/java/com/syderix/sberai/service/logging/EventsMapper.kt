/*
 * Turns a batch of queued events into one JSON array string. Plugin events are first reshaped into
 * LogsJson, with their class simple name as the event type. Other objects are converted as they
 * are. Every resulting tree then passes through the injected code stripper before serialization.
 */
package com.syderix.sberai.service.logging

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.ObjectMapper
import com.syderix.sberai.service.logging.model.LogsJson
import com.syderix.sberai.service.logging.model.event.BasePluginEvent
import com.syderix.sberai.util.ObjectMapperUtils
import java.util.function.UnaryOperator

class EventsMapper(private val codeStripper: UnaryOperator<JsonNode>) {

	private val objectMapper: ObjectMapper = ObjectMapperUtils.getInstance()

	private fun toLogsJson(event: BasePluginEvent<*>): LogsJson {
		return LogsJson(
			event.uuid,
			event::class.java.simpleName,
			event.project,
			event.username,
			event.extension(),
			event.version,
			event.envName,
			event.envVersion,
			event.userId,
			"v1"
		)
	}

	fun toJson(events: Collection<*>): String {
		val jsonNodes = events.map { if (it is BasePluginEvent<*>) toLogsJson(it) else it}
				.map { objectMapper.valueToTree<JsonNode>(it) }
				.map { codeStripper.apply(it) }
		return objectMapper.writeValueAsString(jsonNodes)
	}

}
