/*
 * Collects plugin telemetry events in a bounded in-memory queue and ships them in batches to the
 * logger endpoint over HTTP. log enriches plugin events with user, plugin, project and IDE
 * details, or builds a SaluteEyeEvent from properties, and offers them to the queue without
 * blocking. A task started in the constructor drains up to PACK_SIZE events every DELAY seconds
 * and posts them through send. flush sends one event at once, and TelemetryEvent values go to a
 * separate client logger instead. With the logEvents setting on, each event logged this way is
 * also shown as a notification.
 */
package com.syderix.sberai.service.logging

import com.intellij.openapi.application.ApplicationInfo
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.SystemInfo
import com.intellij.util.concurrency.AppExecutorUtil
import com.syderix.sberai.api.TellaVanClientService
import com.syderix.sberai.client.logging.model.event.TelemetryEvent
import com.syderix.sberai.client.logging.model.event.TelemetryEventPayload
import com.syderix.sberai.service.auth.TokenService
import com.syderix.sberai.service.auth.TokenServices
import com.syderix.sberai.service.logging.model.event.BasePluginEvent
import com.syderix.sberai.service.logging.model.event.saluteye.SaluteEyeEvent
import com.syderix.sberai.service.logging.model.event.saluteye.SaluteEyeEventProperties
import com.syderix.sberai.service.logging.model.event.saluteye.UserProperties
import com.syderix.sberai.service.settings.AppSettingsState
import com.syderix.sberai.service.settings.AppUrls
import com.syderix.sberai.service.settings.model.Feature
import com.syderix.sberai.util.DeviceIdUtils
import com.syderix.sberai.util.ObjectMapperUtils
import com.syderix.sberai.util.UserUtils
import com.syderix.sberai.util.client.RestClient
import com.syderix.sberai.util.openapi.Notifier
import com.syderix.sberai.util.openapi.PluginUtils
import org.apache.commons.lang3.StringUtils.SPACE
import org.apache.http.HttpHeaders
import org.apache.http.HttpStatus
import org.apache.http.client.methods.HttpPost
import org.apache.http.entity.ContentType
import org.apache.http.entity.StringEntity
import org.apache.http.util.EntityUtils
import java.util.ArrayList
import java.util.Locale
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.BlockingQueue
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicLong

class LoggingService {

	/**
	 * When the queue holds QUEUE_CAPACITY events, offer returns false and the new event is dropped
	 * with only a debug message.
	 */
	private val events: BlockingQueue<Any> = ArrayBlockingQueue(QUEUE_CAPACITY)
	private val notifier = Notifier()
	private val tokenService: TokenService = TokenServices.LOGGER
	private val eventsMapper = EventsMapper(CodeStripper { !Feature.LOG_CODE.isEnabled() })
	private val eventIdRef = AtomicLong()

	init {
		AppExecutorUtil.getAppScheduledExecutorService().scheduleWithFixedDelay(object : Runnable {

			// Kept across runs: after a failed send its events stay here, and the next run appends
			// up to PACK_SIZE more and retries them all together.
			val batch: MutableList<Any> = ArrayList(PACK_SIZE)

			override fun run() {
				var sent = false
				try {
					if (events.drainTo(batch, PACK_SIZE) > 0) {
						sent = send(batch)
					}
				} catch (ex: Exception) {
					logger.debug(ex)
					notifier.warning(ex.message!!)
				}
				if (sent) {
					batch.clear()
				}
				// A long outage grows this list by up to 30 events per run. If every run drains a
				// full 30, the 34th failed run reaches 1020 and the whole batch is discarded.
				if (batch.size >= QUEUE_CAPACITY) {
					logger.warn("Batch list is too big, dropping " + batch.size + " event(s)...")
					batch.clear()
				}
			}

		}, DELAY.toLong(), DELAY.toLong(), DELAY_UNITS)
	}

	private val url: String get() {
		val url = AppUrls.urls.logger.trimEnd('/')
		// Example: a configured path ending in "/logs/" yields "/logs/multiple".
		return if (url.endsWith("/multiple")) url else "$url/multiple"
	}

	fun log(event: BasePluginEvent<*>) {
		// enrich fills in the fields on the caller's own event object before it is queued.
		if (!events.offer(enrich(event))) {
			logger.debug("Unable to log plugin event!")
		}
		logEvent(event::class.java.simpleName, event)
	}

	fun log(properties: SaluteEyeEventProperties) {
		val appInfo = ApplicationInfo.getInstance()
		val createdAt = System.currentTimeMillis()
		val userName = UserUtils.getUserName()
		val deviceId = DeviceIdUtils.getDeviceId()
		val eventType = properties::class.java.simpleName
		val envVersion = appInfo.fullVersion
		val envName = appInfo.versionName
		val osName = SystemInfo.OS_NAME
		val osVersion = SystemInfo.OS_VERSION
		val language = Locale.getDefault().language
		// Counts up from 1 for each SaluteEyeEvent this service instance builds.
		val eventId = eventIdRef.incrementAndGet()
		// A missing user id is sent as an empty string.
		val userProperties = UserProperties(UserUtils.getUserName(), UserUtils.getUserId() ?: "")

		val event = SaluteEyeEvent(
			userName,
			deviceId,
			createdAt,
			eventType,
			createdAt,
			envVersion,
			envName,
			osName,
			osVersion,
			language,
			eventId,
			properties,
			userProperties
		)

		if (!events.offer(event)) {
			logger.debug("Unable to log plugin event: queue overflow!")
		}
		logEvent(properties::class.java.simpleName, event)
	}

	/**
	 * Hands a telemetry event of this plug-in to the client's telemetry logger.
	 */
	fun log(event: String, payload: TelemetryEventPayload? = null) {
		log(TelemetryEvent.createEvent(SERVICE_NAME, event, payload))
	}

	fun log(event: TelemetryEvent) {
		TellaVanClientService.client.logger().logAsync(event)
	}

	fun flush(event: BasePluginEvent<*>) {
		// Sends one event synchronously, bypassing the queue. A failure is only logged, and the
		// event is not retried.
		send(listOf(enrich(event)))
	}

	private fun logEvent(prefix: String, event: Any) {
		if (AppSettingsState.getInstance().logEvents) {
			val prefixWithGap = if (prefix.isNotEmpty()) "$prefix: " else prefix
			notifier.info(prefixWithGap + ObjectMapperUtils.getInstance().writeValueAsString(event))
		}
	}

	private fun send(events: List<*>): Boolean {
		// An empty list counts as success, so the caller clears its batch.
		if (events.isEmpty()) {
			return true
		}
		val t0 = System.currentTimeMillis()
		return try {
			sendMultiple(events)
			val delta = System.currentTimeMillis() - t0
			logger.info("Sent " + events.size + " event(s) in " + delta + " ms.")
			true
		} catch (ex: Exception) {
			logger.warn("Send failed!", ex)
			false
		}
	}

	private fun sendMultiple(body: String) {
		val httpPost = HttpPost(url)
		httpPost.addHeader(HttpHeaders.AUTHORIZATION, "Bearer" + SPACE + tokenService.accessToken)
		httpPost.setEntity(StringEntity(body, ContentType.APPLICATION_JSON))
		// Any status other than 200 throws through error(). send catches this and returns false,
		// so the background task keeps the batch for the next attempt.
		RestClient.getInstance().post(httpPost) { response ->
			if (response.statusLine.statusCode != HttpStatus.SC_OK) {
				error(response.statusLine.toString() + " : " + EntityUtils.toString(response.entity))
			}
			response.statusLine
		}
	}

	private fun sendMultiple(events: Collection<*>) {
		sendMultiple(eventsMapper.toJson(events))
	}

	private fun enrich(event: BasePluginEvent<*>): BasePluginEvent<*> {
		event.userId = UserUtils.getUserId()
		event.version = PluginUtils.tellaVanPluginVersion
		event.username = UserUtils.getUserName()
		val project: Project? = PluginUtils.project
		event.project = if (project != null) project.name else ""
		val applicationInfo = ApplicationInfo.getInstance()
		event.envVersion = applicationInfo.fullVersion
		event.envName = applicationInfo.versionName
		return event
	}

	companion object {

		const val SERVICE_NAME = "tellavan-plugin-jetbrains"
		const val PACK_SIZE = 30
		const val QUEUE_CAPACITY = 1000
		private const val DELAY = 10
		private val DELAY_UNITS = TimeUnit.SECONDS

		private val logger = Logger.getInstance(LoggingService::class.java)

		val instance: LoggingService
			@JvmName("instance") get() = ApplicationManager.getApplication().getService(LoggingService::class.java)

		@JvmStatic
		fun getInstance(): LoggingService = instance

	}

}
