/*
 * Checks tool-call arguments parsed by Jackson against a ToolParameters schema. It collects every
 * problem as a text line rather than stopping at the first one. validate checks top-level required
 * fields, then passes each present, non-null property to validateProperty. validateProperty checks
 * the node kind and recurses into array items and object properties, building paths such as
 * "files[2].name".
 */
package com.syderix.sberai.agent.services

import com.fasterxml.jackson.databind.JsonNode
import com.syderix.sberai.client.agent.model.ParameterType
import com.syderix.sberai.client.agent.model.ToolParameters
import com.syderix.sberai.client.agent.model.ToolProperty

/**
 * Validates actual JSON arguments returned by LLM against [ToolParameters] schema.
 *
 * Checks required fields, types, and nested arrays/objects recursively.
 */
object ToolArgumentValidator {

    /**
     * Validates [json] against [parameters] schema.
     *
     * @return list of human-readable validation errors (empty if valid)
     */
    fun validate(json: JsonNode, parameters: ToolParameters): List<String> {
        val errors = mutableListOf<String>()

        // Check required fields
        for (field in parameters.required) {
            // A field sent as JSON null counts as missing. For example, {"path": null} yields the
            // missing-field error but no type error, because the property loop skips nulls.
            if (!json.has(field) || json.get(field).isNull) {
                errors.add("Missing required field '$field'")
            }
        }

        // Check each property with a value
        for ((name, prop) in parameters.properties) {
            val node = json.get(name)
            // Fields not listed in properties are never inspected, so extra arguments pass without
            // any error.
            if (node != null && !node.isNull) {
                validateProperty(node, name, prop, errors)
            }
        }

        return errors
    }

    private fun validateProperty(node: JsonNode, path: String, prop: ToolProperty, errors: MutableList<String>) {
        // Type check
        if (!matchesType(node, prop.type)) {
            errors.add("Field '$path' must be ${prop.type.value}, got ${node.nodeType}")
            // After a type mismatch the node is not descended into, so each bad field gives one
            // error. For example, a string sent for an array field produces no per-item errors.
            return
        }

        // Array: validate each item
        if (prop.type == ParameterType.ARRAY && prop.items != null) {
            // Item paths carry the index, so a bad third item of "files" is reported as
            // "files[2]".
            node.forEachIndexed { i, item ->
                validateProperty(item, "$path[$i]", prop.items!!, errors)
            }
        }

        // Object: validate nested properties
        if (prop.type == ParameterType.OBJECT && prop.properties != null) {
            // Unlike the top level, the nested required list may be null, and null means no nested
            // field is required.
            val nestedRequired = prop.required ?: emptyList()
            for (reqField in nestedRequired) {
                if (!node.has(reqField) || node.get(reqField).isNull) {
                    errors.add("Missing required field '$path.$reqField'")
                }
            }
            for ((childName, childProp) in prop.properties!!) {
                val childNode = node.get(childName)
                if (childNode != null && !childNode.isNull) {
                    validateProperty(childNode, "$path.$childName", childProp, errors)
                }
            }
        }
    }

    /**
     * The when has no else branch, so it must cover every ParameterType. NUMBER accepts both
     * integer and floating-point nodes, since isNumber is true for any numeric node.
     */
    private fun matchesType(node: JsonNode, type: ParameterType): Boolean = when (type) {
        ParameterType.STRING -> node.isTextual
        ParameterType.NUMBER -> node.isNumber
        ParameterType.BOOLEAN -> node.isBoolean
        ParameterType.ARRAY -> node.isArray
        ParameterType.OBJECT -> node.isObject
    }
}
