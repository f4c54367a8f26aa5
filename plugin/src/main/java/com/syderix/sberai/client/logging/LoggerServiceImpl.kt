/*
 * Buffers telemetry events in memory and posts them as JSON batches over HTTP in the background.
 * logAsync filters events by enabled features, stamps their metadata and routes context-event
 * payloads to one sender and all others to a second, each with its own bounded queue. A single
 * scheduled thread runs processBatch on both senders in turn after each fixed delay, so batches
 * are built and sent off the caller's thread. close stops that thread, and events still queued are
 * not sent.
 */
package com.syderix.sberai.client.logging

import com.syderix.sberai.client.TelemetryProperties
import com.syderix.sberai.client.TraceInfo
import com.syderix.sberai.client.apache.httpclient.HttpClient
import com.syderix.sberai.client.impl.ClientConfigurationProvider
import com.syderix.sberai.client.impl.SdkFeature
import com.syderix.sberai.client.impl.isEnabled
import com.syderix.sberai.client.logging.model.event.TelemetryContextEventPayload
import com.syderix.sberai.client.logging.model.event.TelemetryEvent
import com.syderix.sberai.client.logging.model.event.TelemetryEventMetadata
import com.syderix.sberai.client.util.addAuthorizationBearer
import com.syderix.sberai.client.util.addTraceInfo
import org.apache.hc.client5.http.classic.methods.HttpPost
import org.apache.hc.core5.http.ContentType
import org.apache.hc.core5.http.HttpStatus
import org.apache.hc.core5.http.io.entity.EntityUtils
import org.apache.hc.core5.http.io.entity.StringEntity
import org.jetbrains.annotations.TestOnly
import org.slf4j.LoggerFactory
import java.io.Closeable
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.BlockingQueue
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit

internal class LoggerServiceImpl(
    private val configuration: ClientConfigurationProvider,
    private val httpClient: HttpClient,
    private val getToken: () -> String?
) : LoggerService, Closeable {

    companion object {
        /**
         * Per-sender queue bound; once a queue is full, offerEvent discards its oldest events to
         * admit new ones.
         */
        const val QUEUE_CAPACITY: Int = 1000

        private val logger = LoggerFactory.getLogger(LoggerServiceImpl::class.java)

        @TestOnly
        const val TEST_APP_PRODUCT_NAME = "test app product"
    }

    /**
     * A lambda rather than a stored value, so each context batch reads the current logsUrl.
     */
    private val oldTelemetryUrl = { fixTelemetryUrlIFNeeded(configuration.logsUrl) }
    private val eventsMapper: EventsMapper = EventsMapper(configuration)
    private val telemetryEventSender = EventSender<TelemetryEvent> { configuration.telemetryProperties }
    /**
     * Context events go to the trimmed logs URL plus /contexts in batches of at most 30, ignoring
     * the configured telemetry properties.
     */
    private val telemetryContextEventSender = EventSender<TelemetryEvent> {
        TelemetryProperties(oldTelemetryUrl() + "/contexts", 30)
    }

    /**
     * One thread, so the two senders' batches are processed one after the other and each batch
     * list is used only from this thread.
     */
    private val scheduler: ScheduledExecutorService = Executors.newScheduledThreadPool(1)

    /**
     * Read once, when init schedules the task, so later configuration changes do not alter the
     * delay.
     */
    private val workerDelayMs: Long
        get() {
            return configuration.loggingProperties.workerDelay.toMillis()
        }

    init {
        scheduleWithFixedDelay {
            telemetryEventSender.processBatch()
            telemetryContextEventSender.processBatch()
        }
    }

    /**
     * Returns without queuing when telemetry is off, or when the payload is a context event and
     * context events are off; otherwise the event's metadata is overwritten before queuing.
     */
    override fun logAsync(event: TelemetryEvent) {
        if (!isEnabled(SdkFeature.TELEMETRY, configuration)) return

        val contextEventsDisabled = !isEnabled(SdkFeature.TELEMETRY_CONTEXT_EVENTS, configuration)
        if (event.payload is TelemetryContextEventPayload && contextEventsDisabled) {
            return
        }

        enrichTelemetryMetadata(event.metadata)
        if (event.payload is TelemetryContextEventPayload) {
            telemetryContextEventSender.offerEvent(event)
        } else {
            telemetryEventSender.offerEvent(event)
        }
    }

    override fun close() {
        // Interrupts the worker; events left in the queues or in a pending batch are discarded.
        scheduler.shutdownNow()
    }

    private fun scheduleWithFixedDelay(value: Runnable) {
        scheduler.scheduleWithFixedDelay(
            value, workerDelayMs, workerDelayMs, TimeUnit.MILLISECONDS
        )
    }

    /**
     * Trims trailing slashes, then removes /multiple, then /logs, in that order:
     * host/api/logs/multiple/ becomes host/api/logs/multiple, then host/api/logs, then host/api.
     */
    private fun fixTelemetryUrlIFNeeded(url: String) =
        url.trimEnd('/')
            .removeSuffix("/multiple")
            .removeSuffix("/logs")

    /**
     * Pairs a bounded queue, filled by logAsync callers, with a batch list that the scheduler
     * fills and sends; props is re-read for every batch and request.
     */
    private inner class EventSender<T>(private val props: () -> TelemetryProperties) {
        private val events: BlockingQueue<T> = ArrayBlockingQueue(QUEUE_CAPACITY)
        private val batch: MutableList<T> = mutableListOf()

        // Drop-oldest policy: while the queue is full, each poll discards the head so the new
        // event can enter; with 1000 queued, one event is dropped and the warning reports 1.
        fun offerEvent(event: T) {
            var dropped = 0
            while (!events.offer(event)) {
                if (events.poll() != null) {
                    dropped++
                }
            }
            if (dropped > 0) {
                logger.warn("Dropped $dropped old event(s) due to queue overflow.")
            }
        }

        fun processBatch() {
            try {
                val telemetryProps = props()

                // Drains only after the previous batch was sent, so a failed batch is retried
                // whole on the next run before new events are taken.
                if (batch.isEmpty()) {
                    events.drainTo(batch, telemetryProps.batchSize)
                }

                if (batch.isNotEmpty() && send(batch)) {
                    batch.clear()
                }
            } catch (ex: Exception) {
                logger.warn("Couldn't send events", ex)
            }
        }

        // Returns false on any failure so processBatch keeps the batch; on success it logs the
        // elapsed time.
        private fun send(events: List<T>): Boolean {
            if (events.isEmpty()) return true

            val t0 = System.currentTimeMillis()
            return try {
                sendRequest(events)
                val delta = System.currentTimeMillis() - t0
                logger.info("Sent ${events.size} event(s) in $delta ms.")
                true
            } catch (ex: Exception) {
                logger.warn("Send failed!", ex)
                false
            }
        }

        private fun sendRequest(events: Collection<T>) {
            val telemetryProps = props()
            // An empty URL throws here, which send turns into false, so the batch is kept and
            // retried.
            if (telemetryProps.url.isEmpty()) {
                throw IllegalStateException("Target url is not set!")
            }

            val body = eventsMapper.toJson(events)
            val post = HttpPost(telemetryProps.url)
            // A missing token does not stop the request; it is sent with an empty bearer value.
            post.addAuthorizationBearer(getToken() ?: "")
            post.addTraceInfo(TraceInfo())
            post.entity = StringEntity(body, ContentType.APPLICATION_JSON)
            httpClient.post(post) { response ->
                if (response.code != HttpStatus.SC_OK) {
                    val reasonPhrase = response.reasonPhrase + " " + response.code + " : " + EntityUtils.toString(response.entity)
                    throw IllegalStateException(reasonPhrase)
                }
                response.reasonPhrase
            }
        }
    }

    /**
     * Overwrites fields in place on the caller's event; a null userId is stored as an empty string
     * and os comes from the JVM's os.name property.
     */
    private fun enrichTelemetryMetadata(metadata: TelemetryEventMetadata) =
        metadata.apply {
            userId = configuration.accountProperties.userId ?: ""
            deviceId = configuration.deviceProperties.deviceId
            appName = configuration.applicationProperties.productName
            appVer = configuration.applicationProperties.productVersion
            clientVer = configuration.pluginProperties.version
            os = System.getProperty("os.name")
        }
}
