/*
 * Callback that receives indexing progress with a flag telling whether indexing failed.
 */
package com.syderix.sberai.context

import java.util.EventListener

interface IndexingListener : EventListener {
    fun onProgress(progress: Float, hasFailed: Boolean)
}
