package com.syderix.sberai.metrics.commitcontrib

/** Source of an AI-generated code change. */
enum class AiChangeSource {
    INLINE,
    INLINE_PARTIAL,
    AGENT,
    /**
     * ASK covers both the Ask AI quick-apply and diff-apply paths.
     */
    ASK,
    INLINE_CHAT
}
