/*
 * Mutable log record where only code is required at construction; every other property defaults to
 * null and can be assigned afterwards.
 */
package com.syderix.sberai.service.logging.model

import java.util.UUID

data class LogsJson(
    var uuid: UUID? = null,
    var code: String,
    var project: String? = null,
    var login: String? = null,
    var extension: Any? = null,
    var version: String? = null,
    var env: String? = null,
    var envVersion: String? = null,
    var userId: String? = null,
    var schemaVersion: String? = null
)
