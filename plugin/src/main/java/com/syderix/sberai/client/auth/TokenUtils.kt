/*
 * Pulls a user id out of a dot-separated token. It Base64url-decodes each segment and parses it as
 * a JSON map, treating a segment that fails to parse as an empty map. It returns the first
 * "user_id" value found, as a string.
 */
package com.syderix.sberai.client.auth

import com.fasterxml.jackson.core.type.TypeReference
import com.syderix.sberai.client.util.ObjectMapperUtils
import java.util.Base64
import org.slf4j.LoggerFactory

internal object TokenUtils {
    private val logger = LoggerFactory.getLogger(TokenUtils::class.java)
    private val mapTypeRef = object : TypeReference<Map<String, Any>>() {}

    fun extractUserId(token: String): String? {
        for (part in token.split(".")) {
            val decoded = Base64.getUrlDecoder().decode(part).toString(Charsets.UTF_8)
            val tree = try {
                ObjectMapperUtils.getInstance()
                    .readValue(decoded, mapTypeRef)
            } catch (e: Exception) {
                logger.warn("Failed to parse user info")
                emptyMap<String, Any>()
            }
            // A segment without the key moves on to the next one, so null comes back only when no
            // segment has it.
            val userId = tree["user_id"] ?: continue
            return userId.toString()
        }
        return null
    }
}
