/*
 * Declares a project-level message bus topic for inference load metrics. Subscribers receive each
 * InferenceLoadResponse published on it through onMetricsUpdated.
 */
package com.syderix.sberai.service.inference

import com.intellij.util.messages.Topic
import com.syderix.sberai.client.inference.model.InferenceLoadResponse

interface InferenceLoadListener {
    companion object {
        @Topic.ProjectLevel
        val TOPIC: Topic<InferenceLoadListener> =
            Topic.create("Giga Code Inference Load Topic", InferenceLoadListener::class.java)
    }

    fun onMetricsUpdated(response: InferenceLoadResponse)
}
