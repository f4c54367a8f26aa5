/*
 * Plugin settings made of two required strings, a name and a version.
 */
package com.syderix.sberai.client

data class PluginProperties(
    val name: String,
    val version: String
)
