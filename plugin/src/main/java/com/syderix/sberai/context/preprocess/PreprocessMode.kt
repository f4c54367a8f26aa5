/*
 * Maps the registry option to a preprocessing mode and its prompt template.
 */
package com.syderix.sberai.context.preprocess

import com.intellij.openapi.util.registry.Registry

enum class PreprocessMode(val template: String) {
  NONE(""),
  MINIMAL("user_query_preprocess_minimal.txt"),
  STANDARD("user_query_preprocess_standard.txt"),
  ADVANCED("user_query_preprocess_advanced.txt");

  companion object {
    fun current(): PreprocessMode {
      val option = Registry.get("tellavan.embeddings.user.query.preprocessor").selectedOption
      // The lowercased name must equal the option exactly, so "advanced" selects ADVANCED; any
      // other option yields NONE.
      return entries.firstOrNull { it.name.lowercase() == option } ?: NONE
    }
  }
}
