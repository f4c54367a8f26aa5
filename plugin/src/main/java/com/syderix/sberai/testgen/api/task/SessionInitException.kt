package com.syderix.sberai.testgen.api.task

/** A test generation session could not be set up; the message is shown to the user as is. */
class SessionInitException(message: String) : RuntimeException(message)
