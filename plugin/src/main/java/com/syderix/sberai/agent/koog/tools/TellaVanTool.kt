package com.syderix.sberai.agent.koog.tools

import ai.koog.agents.core.tools.Tool
import ai.koog.agents.core.tools.ToolDescriptor
import ai.koog.agents.core.tools.ToolException
import ai.koog.agents.core.tools.ToolParameterDescriptor
import ai.koog.agents.core.tools.ToolParameterType
import ai.koog.serialization.JSONObject
import ai.koog.serialization.JSONSerializer
import ai.koog.serialization.TypeToken
import ai.koog.serialization.kotlinx.toKotlinxJsonObject
import ai.koog.serialization.typeToken
import com.fasterxml.jackson.databind.ObjectMapper
import com.syderix.sberai.agent.services.ToolArgumentValidator
import com.syderix.sberai.client.agent.model.ParameterType
import com.syderix.sberai.client.agent.model.ToolParameters
import com.syderix.sberai.client.agent.model.ToolProperty

/**
 * Base of the agent's own tools: the arguments the model sends are checked by [ToolArgumentValidator] against the
 * tool's schema before they are decoded (the errors go back to the model), and the result text is passed on as is.
 */
abstract class TellaVanTool<A>(argsType: TypeToken, name: String, description: String) :
    Tool<A, String>(argsType, typeToken<String>(), name, description) {

    val parameters: ToolParameters by lazy { descriptor.toToolParameters() }

    override fun decodeArgs(rawArgs: JSONObject, serializer: JSONSerializer): A {
        validateToolArguments(name, rawArgs, parameters)
        return super.decodeArgs(rawArgs, serializer)
    }

    override fun encodeResultToString(result: String, serializer: JSONSerializer): String = result
}

private val mapper = ObjectMapper()

/** Fails the call of [toolName] with the [ToolArgumentValidator] errors of [rawArgs], which go back to the model. */
fun validateToolArguments(toolName: String, rawArgs: JSONObject, parameters: ToolParameters) {
    val errors = ToolArgumentValidator.validate(mapper.readTree(rawArgs.toKotlinxJsonObject().toString()), parameters)
    if (errors.isNotEmpty()) throw ToolException.ValidationFailure("Invalid arguments for $toolName: ${errors.joinToString("; ")}")
}

/** The tool's Koog schema in the form [ToolArgumentValidator] checks against. */
fun ToolDescriptor.toToolParameters(): ToolParameters = ToolParameters(
    properties = (requiredParameters + optionalParameters).associate { it.name to it.type.toProperty(it.description) },
    required = requiredParameters.map { it.name },
)

private fun ToolParameterType.toProperty(description: String? = null): ToolProperty = when (this) {
    is ToolParameterType.String, is ToolParameterType.Enum -> ToolProperty(ParameterType.STRING, description,
        enum = (this as? ToolParameterType.Enum)?.entries?.toList())
    is ToolParameterType.Integer, is ToolParameterType.Float -> ToolProperty(ParameterType.NUMBER, description)
    is ToolParameterType.Boolean -> ToolProperty(ParameterType.BOOLEAN, description)
    is ToolParameterType.List -> ToolProperty(ParameterType.ARRAY, description, items = itemsType.toProperty())
    is ToolParameterType.Object -> ToolProperty(ParameterType.OBJECT, description,
        properties = properties.associate { it.name to it.type.toProperty(it.description) }, required = requiredProperties)
    // A nullable value is checked as its non-null type; null itself is skipped by the validator.
    is ToolParameterType.AnyOf -> types.map(ToolParameterDescriptor::type).firstOrNull { it !is ToolParameterType.Null }
        ?.toProperty(description) ?: ToolProperty(ParameterType.STRING, description)
    is ToolParameterType.Null -> ToolProperty(ParameterType.STRING, description)
}
