package com.syderix.sberai.context.embeddings.index

/**
 * Key of an embedding in a storage: the indexed name (class, symbol or project-relative file path).
 */
data class IndexKey(val name: String)
