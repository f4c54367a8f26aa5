/*
 * Describes the client configuration as a tree of data classes: config sections, model
 * descriptions and notifications, with defaults on every field except Model.id, so an instance can
 * be built from a partial set of values. The extension members at the top read across this tree.
 * One derives a single token limit from the model lists, and the others test whether URLs are
 * present. Every property is a val, so a change means building a new instance, for example with
 * copy.
 */
package com.syderix.sberai.client.config.model

/**
 * Takes the smallest maxTokens among the completion models. If there are no completion models, it
 * takes the smallest among the chat models, and if both lists are empty it returns 2000.
 * AIApi.maxTokens is a non-null Int, so mapNotNull drops nothing and minOrNull returns null only
 * for an empty list. Example: completion limits 4000 and 1500 give 1500, and the chat models are
 * not consulted.
 */
public val Configuration.maxTokens: Int
    get() = completion.models.mapNotNull { m -> m.aiApi.maxTokens }.minOrNull()
        ?: chat.models.mapNotNull { m -> m.aiApi.maxTokens }.minOrNull()
        ?: 2000

/**
 * Only null and the empty string count as missing, so a blank string such as a single space
 * passes.
 */
public val Configuration.Model.hasValidUrl: Boolean
    get() = !url.isNullOrEmpty()

/**
 * False when the model list is empty.
 */
public val Configuration.AgentConfig.hasModelsWithUrl: Boolean
    get() = models.any { m -> m.hasValidUrl }

/**
 * Requires non-empty chat, completion, auth and logger URLs, and checks no other section such as
 * agent or events. A default-constructed Configuration fails, because all four URLs default to
 * empty strings.
 */
public fun Configuration.isValid(): Boolean =
    this.chat.url.length > 0 &&
            this.completion.url.length > 0 &&
            this.auth.url.length > 0 &&
            this.logger.url.length > 0

/**
 * The version default is evaluated at each construction that omits version. Version takes part in
 * the generated equals and hashCode, so two instances with identical sections compare equal only
 * if their versions also match.
 */
data class Configuration(
    val from: String = "",
    val version: Long = VersionSequence.next(),
    val pluginState: PluginState = PluginState.ACTIVE,
    val chat: ChatConfig = ChatConfig(),
    val agent: AgentConfig = AgentConfig(),
    val completion: CompletionConfig = CompletionConfig(),
    val auth: AuthConfig = AuthConfig(),
    val account: AccountConfig = AccountConfig(),
    val testSuite: TestSuiteConfig? = null,
    val updater: UpdaterConfig = UpdaterConfig(),
    val logger: LoggerConfig = LoggerConfig(),
    val load: LoadConfig? = null,
    val limits: LimitsConfig? = null,
    val events: EventsConfig = EventsConfig(),
    val landing: LandingConfig = LandingConfig(),
    val docs: DocsConfig = DocsConfig(),
    val vendor: VendorConfig = VendorConfig(),
    val configService: ConfigServiceConfig = ConfigServiceConfig(),
    val features: Set<String> = emptySet(),
    val experiments: Map<String, String> = emptyMap(),
    val gigaCoder: GigaCoderConfig? = null,
    val reranker: RerankerConfig = RerankerConfig(),
    val embeddings: EmbeddingsConfig = EmbeddingsConfig(),
    val notifications: List<Notification> = emptyList()
) {

    companion object {
        /**
         * Built once when the companion is initialized, so its version comes from a single
         * VersionSequence.next() call and stays the same for every use of EMPTY.
         */
        val EMPTY: Configuration = Configuration()
    }

    enum class PluginState {
        BLOCKED,
        DEPRECATED,
        ACTIVE,
    }

    /**
     * When no timeout is supplied, clientTimeoutMs defaults to Long.MAX_VALUE, the largest Long.
     */
    data class Timeouts(
        val clientTimeoutMs: Long = Long.MAX_VALUE,
    )

    data class ChatConfig(
        val url: String = "",
        val models: List<Model> = listOf(),
        val timeouts: Timeouts = Timeouts(),
    )

    data class AgentConfig(
        val url: String = "",
        val blockedCommands: List<String> = listOf(),
        val models: List<Model> = listOf(),
        val maxConcurrentRequests: Int = DEFAULT_MAX_CONCURRENT_REQUESTS,
        val imageAttachments: ImageAttachments = ImageAttachments(),
    ) {
        companion object {
            const val DEFAULT_MAX_CONCURRENT_REQUESTS = 3
        }
    }

    data class ImageAttachments(
        val maxImageSizeBytes: Long = DEFAULT_MAX_IMAGE_SIZE_BYTES,
        val maxImageWidthPx: Int = DEFAULT_MAX_IMAGE_WIDTH_PX,
        val maxImageHeightPx: Int = DEFAULT_MAX_IMAGE_HEIGHT_PX,
        val maxImagesPerRequest: Int = DEFAULT_MAX_IMAGES_PER_REQUEST,
        val supportedFormats: List<String> = DEFAULT_SUPPORTED_FORMATS,
    ) {
        companion object {
            /**
             * 18 * 1024 * 1024 = 18,874,368 bytes, and the L suffix makes the product a Long.
             */
            const val DEFAULT_MAX_IMAGE_SIZE_BYTES = 18 * 1024 * 1024L
            const val DEFAULT_MAX_IMAGE_WIDTH_PX = 2048
            const val DEFAULT_MAX_IMAGE_HEIGHT_PX = 2048
            const val DEFAULT_MAX_IMAGES_PER_REQUEST = 3
            val DEFAULT_SUPPORTED_FORMATS = listOf(
                "image/png",
                "image/jpeg",
                "image/jpg",
                "image/gif",
                "image/webp",
                "image/bmp"
            )
        }
    }

    /**
     * id has no default, so every Model must be given one. url is nullable, and hasValidUrl treats
     * null and empty the same way.
     */
    data class Model(
        val id: String,
        val name: String = "",
        val aiApi: AIApi = AIApi(),
        val pluginSide: PluginSide = PluginSide(),
        val defaultSystemMessage: String = "",
        val url: String? = null,
        val capabilities: ModelCapabilities? = null,
        val owner: ModelOwner = ModelOwner.TELLAVAN,
        val `private`: Boolean = false,
    )

    enum class ModelOwner {
        TELLAVAN,
        CLOUD,
    }

    /**
     * All three fields default to null, which leaves a capability unspecified rather than set to
     * some default level.
     */
    data class ModelCapabilities(
        val latency: Latency? = null,
        val reasoning: Reasoning? = null,
        val modalities: List<Modalities>? = null,
    ) {

        /**
         * Each constant carries a lowercase, hyphenated value that differs from its name; for
         * example, SLOW_HEAVY holds slow-heavy.
         */
        enum class Latency(val value: String) {
            FAST("fast"),
            BALANCED("balanced"),
            SLOW_HEAVY("slow-heavy")
        }

        enum class Modalities(val value: String) {
            IMAGE("image"),
            AUDIO("audio"),
            VIDEO("video")
        }

        enum class Reasoning(val value: String) {
            BASIC("basic"),
            EXTENDED_THINKING("extended-thinking"),
            DEEP_REASONING("deep-reasoning")
        }
    }

    /**
     * A model built with the default AIApi contributes 2000 to the maxTokens minimum, the same
     * number used as the fallback when no models exist.
     */
    data class AIApi(
        val maxTokens: Int = 2000,
        val n: Int = 2,
        val stream: Boolean = true,
        val temperature: Double = 0.7,
        val topP: Double = 0.95,
        val topK: Int = 3,
        val frequencyPenalty: Double = 0.0,
        val presencePenalty: Double = 0.0,
        val repetitionPenalty: Double = 1.0,
        val maxLines: Int = 0,
    )

    data class PluginSide(
        val maxCodebaseIndexFiles: Int = 100,
        val maxCodebaseSnippets: Int = 100,
        val maxCodebaseSnippetSizeBytes: Int = 5000,
        val maxLeftContextSizeChars: Int = 2000,
        val maxRightContextSizeChars: Int = 2000,
        val contextWindowSize: Int = 262144,
        val supportsParallelToolCalls: Boolean = true,
    )

    data class CompletionConfig(
        val url: String = "",
        val models: List<Model> = listOf(),
        val timeouts: Timeouts = Timeouts(),
    )

    data class AuthConfig(
        val url: String = "",
        val accountUrl: String = "",
    )

    data class AccountConfig(
        val signInUrl: String = "",
        val gitVerseSignIn: String = "",
        val connectAiFactory: String = "",
    )

    data class TestSuiteConfig(
        val url: String = "",
    )

    data class UpdaterConfig(
        val url: String = "",
        val versionsUrl: String = "",
    )

    data class LoggerConfig(
        val url: String = ""
    )

    data class LoadConfig(
        val url: String = ""
    )

    data class LimitsConfig(
        val url: String = ""
    )

    data class EventsConfig(
        val url: String = "",
        val batchSize: Int = 30,
    )

    data class LandingConfig(
        val url: String = ""
    )

    data class DocsConfig(
        val url: String = ""
    )

    data class VendorConfig(
        val url: String = ""
    )

    data class ConfigServiceConfig(
        val url: String = ""
    )

    /**
     * The zero defaults apply when the section is present but those fields are not, and
     * Configuration holds the whole section as nullable, defaulting to null.
     */
    data class GigaCoderConfig(
        val url: String = "",
        val maxContextSize: Int = 0,
        val maxProjectSize: Long = 0L,
    )

    data class RerankerConfig(
        val url: String = "",
        val model: String = "",
    )

    data class EmbeddingsConfig(
        val url: String = "",
        val model: String = "",
        val maxSnippetsPerRq: Int = 0,
        val version: Double = 0.0,
    )

    enum class NotificationType { INFO, WARNING, ERROR }

    enum class ActionType { BUTTON, LINK }

    data class NotificationAction(
        val actionType: ActionType = ActionType.LINK,
        val link: String = "",
        val description: String = "",
    )

    /**
     * actions defaults to an empty list, so a notification may carry no buttons or links.
     */
    data class Notification(
        val message: String = "",
        val type: NotificationType = NotificationType.INFO,
        val title: String = "",
        val templateType: String = "",
        val actions: List<NotificationAction> = emptyList(),
    )
}
