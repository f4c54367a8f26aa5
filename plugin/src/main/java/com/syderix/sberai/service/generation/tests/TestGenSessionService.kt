/*
 * A project-level Disposable that holds no state and whose dispose does nothing.
 */
package com.syderix.sberai.service.generation.tests

import com.intellij.openapi.Disposable
import com.intellij.openapi.project.Project
import org.slf4j.LoggerFactory

@Deprecated("to remove")
class TestGenSessionService(private val project: Project) : Disposable {

    override fun dispose() {

    }

    companion object {
        private val logger = LoggerFactory.getLogger(TestGenSessionService::class.java)

    }
}
