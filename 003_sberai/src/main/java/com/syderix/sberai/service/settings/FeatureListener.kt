/*
 * Declares a message-bus topic whose subscribers receive a parameterless update() call.
 */
package com.syderix.sberai.service.settings

import com.intellij.util.messages.Topic

interface FeatureListener {
    fun update()
    companion object{
        val TOPIC: Topic<FeatureListener> = Topic.create("Giga Code Feature Topic", FeatureListener::class.java)
    }
}
