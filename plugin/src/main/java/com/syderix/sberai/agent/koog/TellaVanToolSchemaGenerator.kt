package com.syderix.sberai.agent.koog

import ai.koog.prompt.executor.clients.openai.base.OpenAICompatibleToolDescriptorSchemaGenerator

/**
 * Tool schema generator of [TellaVanLLMClient]: TellaVan speaks the OpenAI-compatible tool schema.
 */
class TellaVanToolSchemaGenerator : OpenAICompatibleToolDescriptorSchemaGenerator()
