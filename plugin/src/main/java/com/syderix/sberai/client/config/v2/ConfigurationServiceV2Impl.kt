/*
 * Fetches the server's configuration version and body through a request service and converts the
 * wire models into the client's Configuration. If the provider is mutable, the result is also
 * stored there. fetch drives the flow: the request comes first, then toConfiguration hands each
 * block of BaseConfig to a small converter, and the provider is written only after every converter
 * has returned. The converters share no state. Each reads one wire block and fills absent optional
 * values with fixed defaults, such as 3 concurrent agent requests or an events batch size of 30.
 */
package com.syderix.sberai.client.config.v2

import com.syderix.sberai.client.TraceInfo
import com.syderix.sberai.client.apache.httpclient.HttpClient
import com.syderix.sberai.client.auth.AuthService
import com.syderix.sberai.client.config.ConfigurationService
import com.syderix.sberai.client.config.model.Configuration
import com.syderix.sberai.client.impl.ClientConfigurationProvider
import com.syderix.sberai.client.impl.MutableConfigurationProvider
import com.syderix.sberai.client.jarvis.api.models.AgentBlock
import com.syderix.sberai.client.jarvis.api.models.BaseConfig
import com.syderix.sberai.client.jarvis.api.models.BaseConfigEmbeddings
import com.syderix.sberai.client.jarvis.api.models.BaseConfigReranker
import com.syderix.sberai.client.jarvis.api.models.BaseConfigTestgen
import com.syderix.sberai.client.jarvis.api.models.BaseInfraAccount
import com.syderix.sberai.client.jarvis.api.models.BaseInfraEvents
import com.syderix.sberai.client.jarvis.api.models.BaseInfraUpdater
import com.syderix.sberai.client.jarvis.api.models.ChatBlock
import com.syderix.sberai.client.jarvis.api.models.CompletionBlock
import com.syderix.sberai.client.jarvis.api.models.ImageAttachments
import com.syderix.sberai.client.jarvis.api.models.InfraEndpoint
import com.syderix.sberai.client.jarvis.api.models.Model
import com.syderix.sberai.client.jarvis.api.models.ModelAIApi
import com.syderix.sberai.client.jarvis.api.models.ModelCapabilities
import com.syderix.sberai.client.jarvis.api.models.ModelPluginSide
import com.syderix.sberai.client.jarvis.api.models.Notification
import com.syderix.sberai.client.jarvis.api.models.NotificationActionsInner
import com.syderix.sberai.client.jarvis.api.models.Timeouts

/**
 * Fetches the server configuration and maps its wire models into the client's Configuration. By
 * default the request service is built from the same configuration provider, auth service and HTTP
 * client.
 */
public class ConfigurationServiceV2Impl(
    private val configuration: ClientConfigurationProvider,
    private val authService: AuthService,
    httpClient: HttpClient,
    private val requestService: ConfigRequestService = ConfigRequestService(
        configuration,
        authService,
        httpClient
    )
) : ConfigurationService {
    /**
     * The mapping runs before anything is stored. If it throws, the provider keeps its previous
     * configuration.
     */
    override fun fetch(): Configuration {
        // getConfig yields the configuration version first and the body second. The version is
        // carried into Configuration.version unchanged.
        val (configVersion, config) = requestService.getConfig(TraceInfo())
        // toConfiguration places the version in the result's from field, next to the converted
        // body.
        val newConfiguration = toConfiguration(config, configVersion)
        (configuration as? MutableConfigurationProvider)?.configuration = newConfiguration
        // The same object is returned whether or not the provider accepted it. A caller whose
        // provider is not a MutableConfigurationProvider still gets the fresh configuration, but
        // that provider keeps its old one.
        return newConfiguration
    }

    /**
     * Every block is converted into a local value before the Configuration constructor runs. An
     * exception from any converter therefore aborts the whole conversion and nothing partial is
     * built. gigaCoder is always set to null here, whatever the server sends.
     */
    private fun toConfiguration(config: BaseConfig, version: String): Configuration {
        // A plugin state the client has no case for does not fail here. It is mapped to BLOCKED
        // instead.
        val pluginState = toPluginState(config.pluginState)

        // chat, agent and completion are passed on without null checks, so the wire model must
        // carry all three blocks.
        val chatConfig = toChatConfig(config.chat)
        val agentConfig = toAgentConfig(config.agent)
        val completionConfig = toCompletionConfig(config.completion)

        // The infra blocks auth, account, updater, logger, landing, docs and vendor are read
        // without null checks. Only load, limits and events below are optional.
        val authConfig = toAuthConfig(config.infra.auth)
        val accountConfig = toAccountConfig(config.infra.account)
        // With no testgen block, a default TestSuiteConfig is used rather than null.
        val testsuite = config.testgen?.let { toTestSuiteConfig(it) } ?: Configuration.TestSuiteConfig()
        val updaterConfig = toUpdaterConfig(config.infra.updater)
        // The logger block is read a second time below, as the source for the events URL when no
        // events block exists.
        val loggerConfig = toLoggerConfig(config.infra.logger)
        // Load and limits stay null when the server omits them. Only events has a fallback.
        val load = config.infra.load?.let { toLoadConfig(it) }
        val limitsConfig = config.infra.limits?.let { toLimitsConfig(it) }
        // With no events block, the events endpoint is derived from the logger URL.
        val eventsConfig = config.infra.events?.let { toEventsConfig(it) }
            ?: toEventsConfig(config.infra.logger)
        val landingConfig = toLandingConfig(config.infra.landing)
        val docsConfig = toDocsConfig(config.infra.docs)
        val vendorConfig = toVendorConfig(config.infra.vendor)
        // Features become a set in the result, so duplicate entries collapse into one.
        val features = config.features
        // Only the reranker URL comes from the server. The converter always sets its model to an
        // empty string.
        val rerankerConfig = toRerankerConfig(config.reranker)
        val embeddings = toEmbeddingsConfig(config.embeddings)

        // Notifications keep the server's order. An empty list yields no notifications.
        val notifications = config.notifications.map { toNotification(it) }
        return Configuration(
            from = version,
            pluginState = pluginState,
            chat = chatConfig,
            agent = agentConfig,
            completion = completionConfig,
            auth = authConfig,
            account = accountConfig,
            testSuite = testsuite,
            updater = updaterConfig,
            logger = loggerConfig,
            load = load,
            limits = limitsConfig,
            events = eventsConfig,
            landing = landingConfig,
            docs = docsConfig,
            vendor = vendorConfig,
            features = features.toSet(),
            gigaCoder = null,
            reranker = rerankerConfig,
            embeddings = embeddings,
            notifications = notifications
        )

    }

    /**
     * Any state other than ACTIVE or DEPRECATED maps to BLOCKED. A state the client does not know
     * about therefore blocks the plugin.
     */
    private fun toPluginState(state: BaseConfig.PluginState): Configuration.PluginState {
        // This when has an else branch, so adding a new wire state compiles silently and maps to
        // BLOCKED.
        return when (state) {
            BaseConfig.PluginState.ACTIVE -> Configuration.PluginState.ACTIVE
            BaseConfig.PluginState.DEPRECATED -> Configuration.PluginState.DEPRECATED
            else -> Configuration.PluginState.BLOCKED
        }
    }

    /**
     * With no models list the chat config gets an empty list. With no timeouts block it gets
     * Configuration.Timeouts() as constructed there, not the Long.MAX_VALUE fallback that
     * toTimeouts uses for a block without a value.
     */
    private fun toChatConfig(chat: ChatBlock): Configuration.ChatConfig {
        return Configuration.ChatConfig(
            url = chat.url.toString(),
            models = chat.models?.map { toModel(it) } ?: emptyList(),
            timeouts = chat.timeouts?.let { toTimeouts(it) } ?: Configuration.Timeouts(),
        )
    }

    /**
     * agent.models is required, and privateModels may be null. Public models come first, then
     * private ones flagged private. For example, 2 models and 1 private model give a list of 3
     * whose last entry has private set to true. Missing maxConcurrentRequests becomes 3.
     */
    private fun toAgentConfig(agent: AgentBlock): Configuration.AgentConfig {
        return Configuration.AgentConfig(
            url = agent.url.toString(),
            blockedCommands = agent.blockedCommands,
            models = agent.models.map { toModel(it) } + agent.privateModels.orEmpty().map { toModel(it, true) },
            maxConcurrentRequests = agent.maxConcurrentRequests ?: 3,
            imageAttachments = agent.imageAttachments?.let { toImageAttachments(it) }
                ?: Configuration.ImageAttachments()
        )
    }

    /**
     * The byte limit is widened to Long. A missing images-per-request limit becomes 3. Formats are
     * turned into their value strings, and a null or empty list falls back to
     * DEFAULT_SUPPORTED_FORMATS, so the result never has an empty format list.
     */
    private fun toImageAttachments(imageAttachments: ImageAttachments): Configuration.ImageAttachments = Configuration.ImageAttachments(
        maxImageSizeBytes = imageAttachments.maxImageSizeBytes.toLong(),
        maxImageWidthPx = imageAttachments.maxImageWidthPx,
        maxImageHeightPx = imageAttachments.maxImageHeightPx,
        maxImagesPerRequest = imageAttachments.maxImagesPerRequest ?: 3,
        supportedFormats = imageAttachments.supportedFormats?.map { it.value }?.takeIf { it.isNotEmpty() }
            ?: Configuration.ImageAttachments.DEFAULT_SUPPORTED_FORMATS,
    )

    /**
     * This runs only when a timeouts block exists. If that block omits clientTimeoutMs, the result
     * holds Long.MAX_VALUE.
     */
    private fun toTimeouts(timeouts: Timeouts): Configuration.Timeouts {
        return Configuration.Timeouts(
            clientTimeoutMs = timeouts.clientTimeoutMs?.toLong() ?: Long.MAX_VALUE
        )
    }

    /**
     * isPrivate is true only for the agent's private models. Every other caller leaves it false.
     */
    private fun toModel(model: Model, isPrivate: Boolean = false): Configuration.Model {
        // The wire model field becomes id and description becomes name. Missing aiApi and
        // pluginSide blocks become their default objects. A missing system message becomes an
        // empty string, while url and capabilities stay null when absent. A missing owner is
        // treated as TELLAVAN.
        return Configuration.Model(
            id = model.model,
            name = model.description,
            aiApi = model.aiApi?.let { toAiApi(it) } ?: Configuration.AIApi(),
            pluginSide = model.pluginSide?.let { toPluginSide(it) } ?: Configuration.PluginSide(),
            defaultSystemMessage = model.defaultSystemMessage ?: "",
            url = model.url?.toString(),
            capabilities = model.capabilities?.let { toModelCapabilities(it) },
            owner = model.owner?.let { toModelOwner(it) } ?: Configuration.ModelOwner.TELLAVAN,
            `private` = isPrivate
        )
    }

    /**
     * Sampling parameters are copied as they are, nulls included. Only maxLines has a fallback,
     * Int.MAX_VALUE.
     */
    private fun toAiApi(aiApi: ModelAIApi): Configuration.AIApi {
        return Configuration.AIApi(
            maxTokens = aiApi.maxTokens,
            n = aiApi.n,
            stream = aiApi.stream,
            temperature = aiApi.temperature,
            topP = aiApi.topP,
            topK = aiApi.topK,
            presencePenalty = aiApi.presencePenalty,
            frequencyPenalty = aiApi.frequencyPenalty,
            repetitionPenalty = aiApi.repetitionPenalty,
            maxLines = aiApi.maxLines ?: Int.MAX_VALUE
        )
    }

    private fun toPluginSide(pluginSide: ModelPluginSide): Configuration.PluginSide {
        // Each limit falls back to its default on its own. A partial pluginSide block keeps the
        // server values it does have.
        return Configuration.PluginSide(
            maxCodebaseIndexFiles = pluginSide.maxCodebaseIndexFiles
                ?: 100,
            maxCodebaseSnippets = pluginSide.maxCodebaseSnippets
                ?: 100,
            maxCodebaseSnippetSizeBytes = pluginSide.maxCodebaseSnippetSizeBytes
                ?: 5000,
            maxLeftContextSizeChars = pluginSide.maxLeftContextSizeChars
                ?: 2000,
            maxRightContextSizeChars = pluginSide.maxRightContextSizeChars
                ?: 2000,
            contextWindowSize = pluginSide.contextWindowSize
                ?: 262144,
            supportsParallelToolCalls = pluginSide.supportsParallelToolCalls
                ?: true
        )
    }

    /**
     * Each wire enum is matched to a client enum by comparing their value strings, not their
     * names. So the two sides must agree on the string, and a renamed constant with the same value
     * still matches.
     */
    private fun toModelCapabilities(capabilities: ModelCapabilities): Configuration.ModelCapabilities {
        return Configuration.ModelCapabilities(
            latency = capabilities.latency?.let {
                // An unknown latency or reasoning value becomes null instead of failing the whole
                // configuration.
                Configuration.ModelCapabilities.Latency.entries.find { entry -> entry.value == it.value }
            },
            reasoning = capabilities.reasoning?.let {
                // As with latency, a reasoning value with no matching entry yields null. A missing
                // reasoning field also stays null.
                Configuration.ModelCapabilities.Reasoning.entries.find { entry -> entry.value == it.value }
            },
            modalities = capabilities.modalities?.mapNotNull {
                // Unknown modalities are dropped, so the list may shrink or end up empty.
                Configuration.ModelCapabilities.Modalities.entries.find { entry -> entry.value == it.value }
            }
        )
    }

    /**
     * Completion follows the same rules as chat: no models gives an empty list, and no timeouts
     * block gives Configuration.Timeouts().
     */
    private fun toCompletionConfig(completion: CompletionBlock): Configuration.CompletionConfig {
        return Configuration.CompletionConfig(
            url = completion.url.toString(),
            models = completion.models?.map { toModel(it) } ?: emptyList(),
            timeouts = completion.timeouts?.let { toTimeouts(it) } ?: Configuration.Timeouts()
        )
    }

    private fun toAuthConfig(infra: InfraEndpoint): Configuration.AuthConfig {
        return Configuration.AuthConfig(
            url = infra.url.toString()
        )
    }

    /**
     * The signin and signinGitverse URLs are required. connectAiFactory becomes an empty string
     * when either the wrapper object or its url is missing.
     */
    private fun toAccountConfig(account: BaseInfraAccount): Configuration.AccountConfig {
        return Configuration.AccountConfig(
            signInUrl = account.signin.url.toString(),
            gitVerseSignIn = account.signinGitverse.url.toString(),
            connectAiFactory = account.connectAiFactoryUrl?.url?.toString() ?: ""
        )
    }

    /**
     * A testgen block is present whenever this is called, since the caller substitutes a default
     * TestSuiteConfig otherwise.
     */
    private fun toTestSuiteConfig(testgen: BaseConfigTestgen) = Configuration.TestSuiteConfig(url = testgen.url.toString())

    /**
     * The IDE updater URL is optional and becomes an empty string when absent. The versions URL is
     * required.
     */
    private fun toUpdaterConfig(updater: BaseInfraUpdater): Configuration.UpdaterConfig {
        return Configuration.UpdaterConfig(
            url = updater.idea?.url?.toString() ?: "",
            versionsUrl = updater.versions.url.toString()
        )
    }

    private fun toLoggerConfig(logger: InfraEndpoint): Configuration.LoggerConfig {
        return Configuration.LoggerConfig(
            url = logger.url.toString()
        )
    }

    private fun toLoadConfig(load: InfraEndpoint): Configuration.LoadConfig {
        return Configuration.LoadConfig(
            url = load.url.toString()
        )
    }

    private fun toLimitsConfig(limits: InfraEndpoint): Configuration.LimitsConfig {
        return Configuration.LimitsConfig(
            url = limits.url.toString()
        )
    }

    /**
     * Used when the server sends an events block. A missing batchSize becomes 30.
     */
    private fun toEventsConfig(events: BaseInfraEvents): Configuration.EventsConfig {
        return Configuration.EventsConfig(
            url = events.url.toString(),
            batchSize = events.batchSize ?: 30
        )
    }

    // Derives the events endpoint from the logger endpoint when no events endpoint is configured.
    private fun toEventsConfig(logger: InfraEndpoint): Configuration.EventsConfig {
        // Trailing slashes are trimmed first so that the suffix checks below also match URLs
        // ending in a slash.
        val loggerUrl = logger.url.toString().dropLastWhile { it == '/' }
        // Worked example: base/logs/multiple/ trims to base/logs/multiple, loses /multiple, then
        // /logs, and becomes base/events. A URL ending in neither suffix just gets /events
        // appended, so base/log becomes base/log/events. /multiple is only removed when it is the
        // last segment.
        val eventsUrl = loggerUrl.removeSuffix("/multiple").removeSuffix("/logs") + "/events"
        // batchSize is not passed here, so the EventsConfig default applies rather than the 30
        // used for an explicit events block.
        return Configuration.EventsConfig(
            url = eventsUrl
        )
    }

    private fun toLandingConfig(landing: InfraEndpoint): Configuration.LandingConfig {
        return Configuration.LandingConfig(
            url = landing.url.toString()
        )
    }

    private fun toDocsConfig(docs: InfraEndpoint): Configuration.DocsConfig {
        return Configuration.DocsConfig(
            url = docs.url.toString()
        )
    }

    private fun toVendorConfig(vendor: InfraEndpoint): Configuration.VendorConfig {
        return Configuration.VendorConfig(
            url = vendor.url.toString()
        )
    }


    private fun toRerankerConfig(reranker: BaseConfigReranker): Configuration.RerankerConfig {
        return Configuration.RerankerConfig(
            url = reranker.url.toString(),
            model = ""
        )
    }

    /**
     * A missing model becomes an empty string, a missing per-request limit becomes Int.MAX_VALUE,
     * and a missing version becomes 0.0.
     */
    private fun toEmbeddingsConfig(embeddings: BaseConfigEmbeddings): Configuration.EmbeddingsConfig {
        return Configuration.EmbeddingsConfig(
            url = embeddings.url.toString(),
            model = embeddings.model ?: "",
            maxSnippetsPerRq = embeddings.maxPerRq ?: Int.MAX_VALUE,
            version = embeddings.version?.toDouble() ?: 0.0
        )
    }

    /**
     * Message, title and template type are copied unchanged. The type and every action go through
     * exhaustive mappers, and the actions keep their order.
     */
    private fun toNotification(notification: Notification): Configuration.Notification {
        return Configuration.Notification(
            message = notification.message,
            title = notification.title,
            templateType = notification.templateType,
            type = toNotificationType(notification.notificationType),
            actions = notification.actions.map { toAction(it) }
        )
    }

    private fun toNotificationType(type: Notification.NotificationType): Configuration.NotificationType {
        // This when has no else branch, so a new notification type fails compilation until it is
        // mapped here.
        return when (type) {
            Notification.NotificationType.INFO -> Configuration.NotificationType.INFO
            Notification.NotificationType.WARNING -> Configuration.NotificationType.WARNING
            Notification.NotificationType.ERROR -> Configuration.NotificationType.ERROR
        }
    }

    private fun toAction(action: NotificationActionsInner): Configuration.NotificationAction {
        // A missing link becomes an empty URL.
        return Configuration.NotificationAction(
            actionType = toActionType(action.actionType),
            link = action.link ?: "",
            description = action.description
        )
    }

    private fun toActionType(type: NotificationActionsInner.ActionType): Configuration.ActionType {
        // This when has no else branch, so a new action type fails compilation until it is mapped
        // here.
        return when (type) {
            NotificationActionsInner.ActionType.BUTTON -> Configuration.ActionType.BUTTON
            NotificationActionsInner.ActionType.LINK -> Configuration.ActionType.LINK
        }
    }

    private fun toModelOwner(owner: Model.Owner): Configuration.ModelOwner {
        // This when has no else branch, so a new owner fails compilation until it is mapped here.
        return when (owner) {
            Model.Owner.TELLAVAN -> Configuration.ModelOwner.TELLAVAN
            Model.Owner.CLOUD -> Configuration.ModelOwner.CLOUD
        }
    }
}
