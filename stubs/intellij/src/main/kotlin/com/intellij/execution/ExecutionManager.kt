// Stand-in for the IntelliJ Platform: starts run profiles; the stand-in has no runners, so nothing starts.
package com.intellij.execution

import com.intellij.execution.process.ProcessHandler
import com.intellij.execution.runners.ExecutionEnvironment
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.util.messages.Topic

interface ExecutionListener {
    fun processStartScheduled(executorId: String, env: ExecutionEnvironment) {}
    fun processNotStarted(executorId: String, env: ExecutionEnvironment) {}
    fun processStarted(executorId: String, env: ExecutionEnvironment, handler: ProcessHandler) {}
    fun processTerminated(executorId: String, env: ExecutionEnvironment, handler: ProcessHandler, exitCode: Int) {}
}

class ExecutionManager(private val project: Project) {
    fun restartRunProfile(environment: ExecutionEnvironment) {
        val publisher = project.messageBus.syncPublisher(EXECUTION_TOPIC)
        publisher.processStartScheduled(environment.executor.id, environment)
        // Every restart is reported as not started, while the platform goes on to run the profile.
        publisher.processNotStarted(environment.executor.id, environment)
    }

    companion object {
        @JvmField val EXECUTION_TOPIC: Topic<ExecutionListener> = Topic("ExecutionListener", ExecutionListener::class.java)
        @JvmStatic fun getInstance(project: Project): ExecutionManager = project.service()
    }
}
