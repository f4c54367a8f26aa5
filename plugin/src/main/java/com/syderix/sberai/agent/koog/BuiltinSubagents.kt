package com.syderix.sberai.agent.koog

import ai.koog.agents.core.tools.ToolRegistry
import com.syderix.sberai.agent.ModelProvider
import com.syderix.sberai.agent.ModelSelector
import com.syderix.sberai.agent.SubagentFrontmatter
import com.syderix.sberai.agent.koog.util.SystemPromptLoader
import io.modelcontextprotocol.kotlin.sdk.client.Client

/**
 * The full set of subagents shipped with the agent itself: each is defined by a markdown resource under
 * `agents/` (frontmatter — `name` / `description` / `model` — plus the system prompt as the body), and its
 * toolset builder below.
 */
object BuiltinSubagents {
	/** All built-in subagents, loaded lazily and in this order. */
	val all: List<BuiltinSubagent> by lazy {
		listOf(
			load(GENERAL_PURPOSE_AGENT, "agents/general-purpose.md") { base, mcp ->
				createMainAgentToolRegistry(base, mcp)
			},
			load(EXPLORER_AGENT, "agents/explore.md") { base, _ -> createReadOnlyToolRegistry(base) },
			load(PLANNER_AGENT, "agents/plan.md") { base, _ -> createReadOnlyToolRegistry(base) },
			load(IMAGE_RECOGNIZER_AGENT, "agents/image-recognizer.md") { base, _ -> createReadOnlyToolRegistry(base) }
		)
	}

	/**
	 * Exact, case-sensitive match, so "explore" does not find EXPLORER_AGENT.
	 */
	fun find(name: String): BuiltinSubagent? = all.find { it.name == name }

	/** The built-in subagents usable with the current [modelProvider] configuration. */
	fun available(defaultModelId: String, modelProvider: ModelProvider): List<BuiltinSubagent> =
		all.filter { modelProvider.findModel(defaultModelId, it.modelSelector) != null }

	private fun load(
		name: String,
		resourcePath: String,
		toolset: suspend (ToolRegistry, List<Client>) -> ToolRegistry
	): BuiltinSubagent {
		val raw = SystemPromptLoader.load(resourcePath)
		val spec = SubagentFrontmatter.parse(raw)
		// A resource whose frontmatter name differs from the constant fails here. Because this
		// runs inside the lazy initializer, the first read of all throws instead of returning a
		// partial list.
		check(spec.name == name) {
			"Built-in subagent '$resourcePath' declares name '${spec.name}', expected '$name'"
		}
		return BuiltinSubagent(
			name = spec.name,
			description = spec.description,
			prompt = SubagentFrontmatter.stripFrontmatter(raw).trimStart(),
			modelSelector = modelSelectorOf(spec.model, resourcePath),
			toolset = toolset
		)
	}

	/**
	 * Only these four selector strings are accepted; any other value aborts loading of every
	 * built-in subagent.
	 */
	private fun modelSelectorOf(model: String, resourcePath: String): ModelSelector = when (model) {
		"explorer" -> ModelSelector.EXPLORER
		"vision" -> ModelSelector.VISION
		"planner" -> ModelSelector.PLANNER
		"main" -> ModelSelector.MAIN
		else -> error("Built-in subagent '$resourcePath' declares unknown model selector '$model'")
	}
}
