/*
 * Converts MCP configurations to and from XML elements for the persistent service, and defines the
 * key names for stored secrets. Serialization is bean-based, with environment data for stdio
 * entries written separately. Deserialization picks the concrete type by element name, reads the
 * bean, then rebuilds it through its constructor, adding environment data or secrets fetched by
 * key.
 */
@file:JvmName("McpConfigurationServiceKt")

package com.syderix.sberai.mcp.client

import com.intellij.execution.configuration.EnvironmentVariablesData
import com.intellij.openapi.diagnostic.Logger
import com.intellij.util.xmlb.XmlSerializer
import org.jdom.Element

/**
 * Lookup keys for the secret values read back during deserialization.
 */
public const val MCP_TOKEN: String = "MCP token"
public const val MCP_CERT: String = "MCP cert"
public const val MCP_PASSWORD: String = "MCP password"

// Environment data is written separately, so it is skipped by the bean serializer
internal fun McpConfiguration.serializeConfiguration(): Element = XmlSerializer.serialize(this) { accessor, _ ->
    accessor.getGenericType() != EnvironmentVariablesData::class.java && accessor.getGenericType() != Int::class.javaPrimitiveType
}.also { conf ->
    (this as? StdioMcpConfiguration)?.let { it.envData.writeExternal(conf) }
}

/**
 * The element name must match a configuration class's simple name, which is the tag the bean
 * serializer writes by default.
 */
internal fun deserializeConfiguration(element: Element): McpConfiguration? = when (element.name) {
    StdioMcpConfiguration::class.java.simpleName -> {
        val conf = XmlSerializer.deserialize(element, StdioMcpConfiguration::class.java)
        val data = EnvironmentVariablesData.readExternal(element)
        // The deserialized bean is only read from; a fresh instance is built with the environment
        // data read from the same element.
        StdioMcpConfiguration(conf.id, conf.name, conf.enabled, conf.programPath, conf.arguments, conf.workingDirectory, data)
    }
    SseMcpConfiguration::class.java.simpleName -> {
        val conf = XmlSerializer.deserialize(element, SseMcpConfiguration::class.java)
        SseMcpConfiguration(conf.id, conf.name, conf.enabled, conf.address, conf.headers)
    }
    HttpMcpConfiguration::class.java.simpleName -> {
        val conf = XmlSerializer.deserialize(element, HttpMcpConfiguration::class.java)
        HttpMcpConfiguration(conf.id, conf.name, conf.enabled, conf.address, conf.headers)
    }
    BundledJiraMcpConfiguration::class.java.simpleName -> {
        val conf = XmlSerializer.deserialize(element, BundledJiraMcpConfiguration::class.java)
        // Secrets come from loadPassword, not from the XML; a missing one becomes an empty string.
        val token = conf.loadPassword(MCP_TOKEN) ?: ""
        val cert = conf.loadPassword(MCP_CERT) ?: ""
        BundledJiraMcpConfiguration(conf.id, conf.name, conf.enabled, conf.address, token, cert, conf.skipCertValidation)
    }
    BundledConfluenceMcpConfiguration::class.java.simpleName -> {
        val conf = XmlSerializer.deserialize(element, BundledConfluenceMcpConfiguration::class.java)
        val token = conf.loadPassword(MCP_TOKEN) ?: ""
        val cert = conf.loadPassword(MCP_CERT) ?: ""
        BundledConfluenceMcpConfiguration(conf.id, conf.name, conf.enabled, conf.address, token, cert, conf.skipCertValidation)
    }
    SbertrackMcpConfiguration::class.java.simpleName -> {
        val conf = XmlSerializer.deserialize(element, SbertrackMcpConfiguration::class.java)
        val password = conf.loadPassword(MCP_PASSWORD) ?: ""
        val cert = conf.loadPassword(MCP_CERT) ?: ""
        SbertrackMcpConfiguration(conf.id, conf.name, conf.enabled, conf.address, conf.userName, password, cert, conf.skipCertValidation)
    }
    else -> {
        // Returning null lets loadState skip this element instead of failing the whole load.
        Logger.getInstance(McpConfigurationService::class.java).warn("Unknown configuration type: ${element.name}")
        null
    }
}
