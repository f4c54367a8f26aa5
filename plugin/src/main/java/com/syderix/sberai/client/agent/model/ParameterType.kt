/*
 * Schema type names; via @JsonValue, Jackson writes each constant as its lowercase value string.
 */
package com.syderix.sberai.client.agent.model

import com.fasterxml.jackson.annotation.JsonValue

enum class ParameterType(@JsonValue val value: String) {
    OBJECT("object"),
    STRING("string"),
    NUMBER("number"),
    BOOLEAN("boolean"),
    ARRAY("array"),
}
