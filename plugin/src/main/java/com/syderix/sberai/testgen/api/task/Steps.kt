package com.syderix.sberai.testgen.api.task

/** The next step of a test generation session: a new attempt, healing the current one, or a test run. */
enum class Steps {
    Next,
    Heal,
    Test
}
