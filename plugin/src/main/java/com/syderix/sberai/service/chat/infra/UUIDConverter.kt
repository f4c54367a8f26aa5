/*
 * Converts a UUID to and from its string form; an empty string reads back as null.
 */
package com.syderix.sberai.service.chat.infra

import com.intellij.util.xmlb.Converter
import java.util.UUID

class UUIDConverter : Converter<UUID>() {
    override fun toString(value: UUID): String = value.toString()

    override fun fromString(value: String): UUID? = if (value.isNotEmpty()) UUID.fromString(value) else null
}
