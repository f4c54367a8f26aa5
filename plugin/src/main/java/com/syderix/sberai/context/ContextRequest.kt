/*
 * Limits that every context query carries: an item count and a similarity threshold.
 */
package com.syderix.sberai.context

interface ContextRequest {
    val itemsLimit: Int
    val similarityThreshold: Double
}
