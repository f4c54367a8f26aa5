package com.syderix.sberai.service.context.request

import com.fasterxml.jackson.core.JsonParseException
import com.fasterxml.jackson.core.type.TypeReference
import com.fasterxml.jackson.databind.ObjectMapper
import com.intellij.openapi.diagnostic.Logger
import com.syderix.sberai.service.context.model.ExtractContextRequest
import com.syderix.sberai.service.context.model.ExtractContextResponse
import com.syderix.sberai.service.context.model.StartIndexing
import com.syderix.sberai.service.search.model.SearchModel
import com.syderix.sberai.service.settings.AppSettingsState
import com.syderix.sberai.util.ObjectMapperUtils
import com.syderix.sberai.util.client.RestClient
import com.syderix.sberai.widget.toolWindow.debug.DebugProvider
import kotlinx.coroutines.runBlocking
import org.apache.http.HttpEntity
import org.apache.http.client.methods.CloseableHttpResponse
import org.apache.http.client.methods.HttpGet
import org.apache.http.client.methods.HttpPost
import org.apache.http.entity.ContentType
import org.apache.http.entity.StringEntity
import org.apache.http.util.EntityUtils
import java.nio.charset.StandardCharsets

class ContextManagerRequestService(val url: String) {

    private val objectMapper: ObjectMapper = ObjectMapperUtils.getInstance()

    companion object {
        private val logger = Logger.getInstance(ContextManagerRequestService::class.java)
    }

    fun startIndexing(projectPath: String): StartIndexing {
        val entity = mapOf("project-path" to projectPath)
        val response = post("start-indexing", entity)
        DebugProvider.log("context-manager/start-indexing for project-path=$projectPath")
        logger.info("start-indexing response: $response for entity: $entity")
        // A non-JSON answer is kept as the message of a placeholder result
        return try {
            objectMapper.readValue(response, StartIndexing::class.java)
        } catch (e: JsonParseException) {
            StartIndexing("-", response)
        }!!
    }

    fun terminate() {
        // The default empty map serializes to "{}", so that becomes the body; the reply text is
        // discarded, but a non-2xx status still throws.
        post("terminate")
    }

    fun search(embeddingsPath: String, count: Int, query: String): List<SearchModel> {
        val entity = mapOf(
            "embeddings-path" to embeddingsPath,
            "count" to count,
            "query" to query
        )
        val response = runBlocking {
            post("find", entity)
        }
        logger.info("search response: $response for entity: $entity")
        // The reply must be a JSON array; the anonymous TypeReference keeps the List element type,
        // so the items become SearchModel instances rather than plain maps.
        return objectMapper.readValue(response, object : TypeReference<List<SearchModel>>() {})
    }

    fun health(): String {
        // Any failure, such as an error status or an unreachable host, collapses to an empty
        // string instead of propagating.
        return try {
            get("health")
        } catch (e: Exception) {
            ""
        }
    }

    fun extractContext(request: ExtractContextRequest): ExtractContextResponse? {
        val json = objectMapper.writeValueAsString(request)
        // The request object is serialized whole, so its null properties follow the shared
        // mapper's own settings rather than being filtered as in the map-based post.
        val result = post("extract-context", json!!)
        return objectMapper.readValue(result, ExtractContextResponse::class.java)
    }

    private fun post(path: String, entity: Map<String, Any?> = mapOf()): String {
        return post(path, entity.toRequestEntity())
    }

    fun get(path: String): String {
        val httpGet = HttpGet("http://$url/$path")
        val config = AppSettingsState.getInstance().toContextManagerConfig()
        httpGet.config = config
        // processResponse is handed over as the reply handler, so a non-2xx status surfaces here
        // as an IllegalStateException.
        return RestClient.getInstance().get(httpGet, ::processResponse)
    }

    fun post(path: String, entity: String): String {
        val httpPost = HttpPost("http://$url/$path")
        httpPost.entity = StringEntity(entity, ContentType.APPLICATION_JSON)
        httpPost.addHeader("Content-Type", "application/json")
        httpPost.addHeader("Accept", "application/json")
        val config = AppSettingsState.getInstance().toContextManagerConfig()
        httpPost.config = config
        // Settings are read on every call, so a change to the context-manager config takes effect
        // on the next request without rebuilding this service.
        return RestClient.getInstance().post(httpPost, ::processResponse)
    }

    private fun processResponse(response: CloseableHttpResponse): String {
        val responseEntity: HttpEntity = response.entity
        val status = response.statusLine
        val result = if (status.statusCode in 200..299) {
            // Only the 200..299 range counts as success; for example, a 204 with an empty body
            // returns "", while a 404 falls through to the throw.
            responseEntity.content.readBytes().toString(StandardCharsets.UTF_8)
        } else {
            val exceptionMessage = EntityUtils.toString(responseEntity)
            logger.warn("failed: $exceptionMessage, status code: ${response.statusLine.statusCode}")
            throw IllegalStateException(exceptionMessage)
        }
        return result
    }

    // Null values are dropped before serializing the request body
    private fun Map<String, Any?>.toRequestEntity(): String {
        // For example, mapOf("count" to 5, "query" to null) is sent as {"count":5}.
        return objectMapper.writeValueAsString(this.filterValues { it != null })
    }
}
