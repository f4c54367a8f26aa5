/*
 * Application-level IntelliJ service that passes an instruction to InstructiveRequestService and
 * returns the text of the first prediction, or null when there is none.
 */
package com.syderix.sberai.service.generation.instructive

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.Service

@Service
class InstructiveService(private val instructiveRequestService: InstructiveRequestService = InstructiveRequestService()) {
    companion object {
        fun getInstance(): InstructiveService {
            return ApplicationManager.getApplication().getService(InstructiveService::class.java)
        }
    }

    fun processInstruction(instruction: String): String? {
        val instructiveResponse = instructiveRequestService.getInstructiveResponse(instruction)
        // Exceptions from the request are not caught here and reach the caller.
        return instructiveResponse.predictions.firstOrNull()?.str
    }
}
