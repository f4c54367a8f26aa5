package com.syderix.sberai.agent.koog

import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.syderix.sberai.agent.Agent
import com.syderix.sberai.agent.AgentListener
import com.syderix.sberai.agent.AgentProvider
import com.syderix.sberai.agent.StoreState
import com.syderix.sberai.agent.koog.tools.AgentToolSession
import com.syderix.sberai.agent.Model
import com.syderix.sberai.agent.ModelSelector
import com.syderix.sberai.client.config.model.Configuration
import com.syderix.sberai.client.config.model.hasModelsWithUrl
import com.syderix.sberai.client.config.model.hasValidUrl
import com.syderix.sberai.service.chat.infra.ChatSettingsService
import com.syderix.sberai.service.inference.ModelLoad

/** The `agentProvider` registered by the plug-in: a [KoogAgent] with the agent's own tools, for any agent configuration with usable models. */
class KoogAgentProvider : AgentProvider {
    override fun supports(config: Configuration.AgentConfig): Boolean = config.hasModelsWithUrl

    override fun get(config: Configuration.AgentConfig, project: Project, stateProvider: () -> StoreState, listener: AgentListener): Agent =
        KoogAgent(project, config, stateProvider, listener) { agent ->
            val chat = stateProvider().chatState
            AgentToolSession(project, chat.planMode, agent::askUser, agent::approveModeSwitch, chat.planFileName)
        }
}

/**
 * Returns an eligible agent model, or null if nothing fits [selector]. "Eligible" means a model with a valid URL that
 * also supports the modalities [selector] asks for; in `AUTO` mode only TellaVan-owned models are considered.
 *
 * [load] (default: [ModelLoad.UNKNOWN]) tells which models are degraded:
 *  - `AUTO` prefers the best non-degraded candidate, as long as it is at most [MAX_LOAD_DETOUR_DISTANCE] away from
 *    the requested capabilities; otherwise the best eligible candidate, degraded or not, and as a last resort the
 *    first eligible model;
 *  - an explicit `model` id that is eligible wins, unless [selector] [routes off][ModelSelector.routesOffExplicitPick]
 *    explicit picks and the model does not match the request: then a strict match among the non-degraded models is
 *    taken, else a strict match among all eligible ones, else the explicit model itself;
 *  - an explicit `model` id that is not eligible falls back to the best pick when modalities are requested, or to the
 *    first eligible model otherwise.
 */
fun findModel(
    config: Configuration.AgentConfig,
    modelId: String? = null,
    selector: ModelSelector = ModelSelector.ANY,
    load: (Configuration.Model) -> ModelLoad = { ModelLoad.UNKNOWN },
): Configuration.Model? {
    // This check runs before the chat settings service is read, so configs without usable URLs
    // never touch it.
    if (!config.hasModelsWithUrl) return null

    // Without an explicit id, the agent model from the chat settings is used.
    val default = modelId ?: service<ChatSettingsService>().getAgentModel()
    // This is an exact, case-sensitive comparison. Only `AUTO` switches to TellaVan-owned models
    // and skips the explicit-id lookup.
    val autoModel = default == "AUTO"

    // Configured capabilities are converted into the agent's domain type for the selector checks.
    val candidates = config.models.filter { it.hasValidUrl && (!autoModel || it.owner == Configuration.ModelOwner.TELLAVAN) }.map { it to it.capabilities?.toModelCapabilities() }
    val eligible = candidates.filter { (_, caps) -> selector.supportsModalities(caps) }
    // Returning here guarantees that the `eligible.first()` fallbacks below always have a model to
    // return.
    if (eligible.isEmpty()) return null

    // Non-degraded eligible models, computed lazily and at most once.
    val healthy by lazy { eligible.filterNot { load(it.first).isDegraded } }

    // Explicit `model`: the eligible choice wins, unless the selector routes off explicit picks AND it fails the request.
    if (!autoModel) return eligible.find { it.first.id == default }?.let { (chosen, caps) ->
        if (!selector.routesOffExplicitPick || selector.matches(caps)) chosen
        else strictPick(healthy, selector) ?: strictPick(eligible, selector) ?: chosen
    } ?: if (selector.modalities.isEmpty()) eligible.first().first else pick(eligible, selector)

    // AUTO: a healthy pick close enough to the request; otherwise the best eligible pick; otherwise the first eligible model.
    return pick(healthy, selector)?.takeIf { selector.distanceTo(it.capabilities?.toModelCapabilities()) <= MAX_LOAD_DETOUR_DISTANCE } ?: pick(eligible, selector) ?: eligible.first().first
}

/**
 * The strict match among [candidates] (see [strictPick]), or else the candidate nearest to what [selector] asks for.
 */
private fun pick(
    candidates: List<ModelCandidate>,
    selector: ModelSelector,
): Configuration.Model? = strictPick(candidates, selector) ?: candidates.minByOrNull { (_, caps) -> selector.distanceTo(caps) }?.first

/**
 * The best candidate matching [selector], ranked by reasoning and then latency: the least capable one for
 * [ModelSelector.Preference.LEAST_CAPABLE], the most capable one otherwise.
 */
private fun strictPick(
    candidates: List<ModelCandidate>,
    selector: ModelSelector,
): Configuration.Model? {
    val ascending = selector.preference == ModelSelector.Preference.LEAST_CAPABLE
    val absent = if (ascending) Int.MAX_VALUE else -1 // an unset axis never out-ranks a real one
    // Reasoning decides first, and latency only breaks ties. Both use enum ordinals, so reordering
    // the entries of those enums changes the ranking. For example, under LEAST_CAPABLE, reasoning
    // ordinals 0 and 2 give the 0 one; with equal reasoning, the lower latency ordinal wins.
    val rank = compareBy<ModelCandidate>({ it.second?.reasoning?.ordinal ?: absent }, { it.second?.latency?.ordinal ?: absent })
    val matching = candidates.filter { selector.matches(it.second) }
    // On equal rank, the earlier candidate in configuration order is kept. If nothing matches, the
    // result is null, so callers fall through to their next option.
    return (if (ascending) matching.minWithOrNull(rank) else matching.maxWithOrNull(rank))?.first
}

internal fun Configuration.ModelCapabilities.toModelCapabilities(): Model.Capabilities {
    // Maps the configuration types onto the domain enums by their shared `value`; unknown values become null.
    val latency = latency?.let { l -> Model.Capabilities.Latency.entries.firstOrNull { it.value == l.value } }
    val reasoning = reasoning?.let { r -> Model.Capabilities.Reasoning.entries.firstOrNull { it.value == r.value } }
    // Unknown modalities are dropped, so the list can be shorter than the configured one. A null
    // list stays null rather than becoming empty.
    val modalities = modalities?.mapNotNull { m -> Model.Capabilities.Modalities.entries.find { it.value == m.value } }
    return Model.Capabilities(latency = latency, reasoning = reasoning, modalities = modalities)
}

/** A configured agent model paired with its capabilities in the domain type, if it declares any. */
private typealias ModelCandidate = Pair<Configuration.Model, Model.Capabilities?>

// How far (as measured by [ModelSelector.distanceTo]) a healthy AUTO pick may be from the requested capabilities.
private const val MAX_LOAD_DETOUR_DISTANCE = 2
