/*
 * True when converting the input string yields a null router input.
 */
package com.syderix.sberai.agent.koog

import ai.koog.agents.core.agent.context.AIAgentGraphContextBase

internal fun AIAgentGraphContextBase.isNoRouterInput(input: String): Boolean = input.toRouterInput() == null
