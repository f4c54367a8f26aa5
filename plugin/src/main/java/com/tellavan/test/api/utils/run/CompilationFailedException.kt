/*
 * Exception carrying a nullable compilation status; its message joins the status and text with " :
 * ".
 */
package com.tellavan.test.api.utils.run

import com.syderix.sberai.testgen.api.utils.run.CompilationStatus
import com.syderix.sberai.testgen.api.utils.run.RunListenerException

class CompilationFailedException(
    val status: CompilationStatus?,
    message: String = ""
) : RunListenerException("$status : $message")
