// Stand-in for the IntelliJ Platform: build progress events and who publishes them.
package com.intellij.build

import com.intellij.build.events.BuildEvent
import com.intellij.openapi.Disposable
import com.intellij.openapi.util.Disposer
import java.util.concurrent.CopyOnWriteArrayList

fun interface BuildProgressListener {
    fun onEvent(buildId: Any, event: BuildEvent)
}

interface BuildProgressObservable {
    fun addListener(listener: BuildProgressListener, disposable: Disposable)
}

/** Keeps listeners until their disposable goes; [fire] tells them of an event. */
open class BuildProgressListeners : BuildProgressObservable {
    private val listeners = CopyOnWriteArrayList<BuildProgressListener>()

    override fun addListener(listener: BuildProgressListener, disposable: Disposable) {
        listeners.add(listener)
        Disposer.register(disposable, Disposable { listeners.remove(listener) })
    }

    fun fire(buildId: Any, event: BuildEvent) = listeners.forEach { it.onEvent(buildId, event) }
}

class BuildViewManager : BuildProgressListeners()
