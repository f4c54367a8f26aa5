package com.syderix.sberai.client.logging.model.event

import com.fasterxml.jackson.databind.PropertyNamingStrategies
import com.fasterxml.jackson.databind.annotation.JsonNaming
import java.time.OffsetDateTime
import java.util.UUID

/**
 * Метаданные события телеметрии.
 */
@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy::class) // convert camel-case to snake-case
class TelemetryEventMetadata(

    /**
     * Уникальное имя события.
     */
    val eventName: String,

    /**
     * Уникальный идентификатор запроса (трассировка всей цепочки).
     */
    val traceId: String,

    /** Уникальный идентификатор самого события. */
    val eventId: String = UUID.randomUUID().toString(),

    /** Идентификатор сессии (группировка множественных событий и запросов в рамках сессии.). */
    val sessionId: String = defaultSessionId,

    /** Логическое имя сервиса, формирующего событие. */
    val service: String,

    /** Время возникновения события. */
    val timestamp: OffsetDateTime = OffsetDateTime.now(),

    /** Идентификатор пользователя. */
    var userId: String = "",

    /** Идентификатор устройства. */
    var deviceId: String? = null,

    /** Имя клиентской IDE. */
    var appName: String? = null,

    /** Версия клиентской IDE. */
    var appVer: String? = null,

    /** Версия клиентского расширения. */
    var clientVer: String? = null,

    /**
     * Название операционной системы машины, на которой запускается клиент.
     */
    var os: String? = null,
) {
    /** Версия формата события. */
    val eventVersion: String = "1.0.0"

    /**
     * Default arguments are evaluated per construction, so each instance gets a fresh eventId and
     * timestamp.
     */
    companion object {
        /**
         * Created once when the class is initialized, so every instance in this process that omits
         * sessionId shares this value.
         */
        private val defaultSessionId = UUID.randomUUID().toString()
    }
}
