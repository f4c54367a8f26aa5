package com.syderix.sberai.testgen.api.utils.run

/** Failure reported while compiling or running generated tests. */
open class RunListenerException(message: String) : RuntimeException(message)
