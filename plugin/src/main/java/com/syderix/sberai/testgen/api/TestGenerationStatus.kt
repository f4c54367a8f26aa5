package com.syderix.sberai.testgen.api

/**
 * Outcome of one test generation attempt, ordered from worst to best, so statuses compare by rank.
 */
enum class TestGenerationStatus {
    INTERRUPTED,
    GENERATION_FAILED,
    COMPILATION_FAILED,
    RUN_FAILED,
    SUCCESS
}
