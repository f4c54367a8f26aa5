package com.syderix.sberai.service.limits

import com.intellij.openapi.components.service
import com.syderix.sberai.client.config.model.Configuration
import com.syderix.sberai.service.chat.infra.ChatSettingsService
import com.syderix.sberai.service.settings.AppSettingsService

/** Checks whether the selected model currently has token usage available. */
object TokenLimitGate {
    fun isSendBlocked(): Boolean {
        val usage = currentUsage()

        // Blocks only when usage is known to be exhausted and the selected model counts as
        // TellaVan.
        return usage?.exhausted == true && isTellaVanModelSelected()
    }

    fun currentUsage(): TokenLimitService.Usage? = TokenLimitService.getInstance().usageFor(selectedModelId())

    fun isTellaVanModelSelected(): Boolean {
        val (id, model) = selectedModel()

        // AUTO and ids missing from the configured agent models are treated as TellaVan.
        return id == AUTO_MODEL_ID || model == null || model.owner == Configuration.ModelOwner.TELLAVAN
    }

    /**
     * AUTO maps to null, so usage is looked up without a model id.
     */
    private fun selectedModelId(): String? = selectedModel().first.takeIf { it != AUTO_MODEL_ID }

    private fun selectedModel(): Pair<String, Configuration.Model?> {
        val id = service<ChatSettingsService>().getAgentModel()
        val explicitModelId = id.takeIf { it != AUTO_MODEL_ID }
        val model =
            explicitModelId?.let {
                service<AppSettingsService>().configuration.agent.models.firstOrNull { model -> model.id == it }
            }

        return id to model
    }

    private const val AUTO_MODEL_ID = "AUTO"
}
