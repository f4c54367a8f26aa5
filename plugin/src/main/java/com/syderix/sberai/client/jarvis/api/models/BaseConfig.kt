/*
 * Root settings object that groups one block per plugin area (chat, completion, agent, reranker,
 * embeddings, infra) with the IDE name, feature names, notifications and plugin state. Each getter
 * carries its snake_case JSON key, and testgen and extensionsHub are the only sections that may be
 * absent, defaulting to null.
 */
package com.syderix.sberai.client.jarvis.api.models

import com.fasterxml.jackson.annotation.JsonProperty

data class BaseConfig (
    @get:JsonProperty("ide")
    val ide: String,

    @get:JsonProperty("plugin_state")
    val pluginState: PluginState,

    @get:JsonProperty("chat")
    val chat: ChatBlock,

    @get:JsonProperty("completion")
    val completion: CompletionBlock,

    @get:JsonProperty("agent")
    val agent: AgentBlock,

    @get:JsonProperty("reranker")
    val reranker: BaseConfigReranker,

    @get:JsonProperty("embeddings")
    val embeddings: BaseConfigEmbeddings,

    @get:JsonProperty("infra")
    val infra: BaseInfra,

    @get:JsonProperty("features")
    val features: List<String>,

    @get:JsonProperty("notifications")
    val notifications: List<Notification>,

    @get:JsonProperty("testgen")
    val testgen: BaseConfigTestgen? = null,

    @get:JsonProperty("extensions_hub")
    val extensionsHub: ExtensionsHubSection?= null
){
    enum class PluginState(val value: String){
        @JsonProperty("active")
        ACTIVE("active"),

        @JsonProperty("deprecated")
        DEPRECATED("deprecated"),

        @JsonProperty("blocked")
        BLOCKED("blocked")
    }
}
