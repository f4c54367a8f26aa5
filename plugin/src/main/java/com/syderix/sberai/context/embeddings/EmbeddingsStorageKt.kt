/*
 * Reads the embedding dimension from a registry option; fails if unset or non-numeric.
 */
@file:JvmName("EmbeddingsStorageKt")

package com.syderix.sberai.context.embeddings

import com.intellij.openapi.util.registry.Registry

fun getDimensions(): Int =
    Registry.get("tellavan.embeddings.dimensions").selectedOption!!.toInt()
