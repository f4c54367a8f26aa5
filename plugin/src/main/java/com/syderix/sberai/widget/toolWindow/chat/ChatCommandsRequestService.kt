/*
 * Fetches the chat command catalogue with an authenticated GET and decodes the JSON body into
 * CommandResponse objects. buildRequest adds a bearer token from tokenService, and RestClient runs
 * the request and hands the response to fetch's handler.
 */
package com.syderix.sberai.widget.toolWindow.chat

import com.fasterxml.jackson.core.type.TypeReference
import com.fasterxml.jackson.databind.ObjectMapper
import com.intellij.openapi.components.Service
import com.syderix.sberai.service.auth.TokenService
import com.syderix.sberai.service.auth.TokenServices
import com.syderix.sberai.util.ObjectMapperUtils
import com.syderix.sberai.util.client.RestClient
import com.syderix.sberai.widget.toolWindow.chat.model.CommandResponse
import org.apache.http.client.methods.HttpGet
import org.apache.http.util.EntityUtils

@Service
class ChatCommandsRequestService(
    private val mapper: ObjectMapper = ObjectMapperUtils.getInstance(),
    private val tokenService: TokenService = TokenServices.MODEL
) {
    fun fetch(
        url: String
    ): List<CommandResponse> = RestClient.getInstance().get(buildRequest(url)) {
        // The body is read before the status check so that it can serve as the exception message.
        val body = EntityUtils.toString(it.entity)
        // Any status other than 200, including other 2xx codes, throws, so callers get a failed
        // call instead of an empty list.
        if (it.statusLine.statusCode != 200) throw IllegalStateException(body)

        mapper.readValue(body, object : TypeReference<List<CommandResponse>>() {})
    }

    private fun buildRequest(url: String): HttpGet = HttpGet(url).apply {
        addHeader("Authorization", "Bearer ${tokenService.getAutoVersionAccessToken()}")
        addHeader("Content-Type", "application/json")
    }
}
