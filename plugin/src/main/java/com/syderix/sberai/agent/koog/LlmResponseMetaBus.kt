package com.syderix.sberai.agent.koog

/**
 * Process-wide side channel that hands [LlmResponseMeta] to a single installed consumer.
 * Until a consumer is installed, published metadata is discarded.
 */
object LlmResponseMetaBus {

    /**
     * Volatile lets publish on any thread see the consumer most recently installed.
     */
    @Volatile
    private var consumer: (LlmResponseMeta) -> Unit = {}

    /** Installs [consumer], replacing any previously installed one. */
    fun install(consumer: (LlmResponseMeta) -> Unit) {
        this.consumer = consumer
    }

    /** Removes [consumer] if it is the one currently installed. */
    fun uninstall(consumer: (LlmResponseMeta) -> Unit) {
        // Identity check, so a stale consumer cannot remove the one that replaced it.
        if (this.consumer === consumer) {
            this.consumer = {}
        }
    }

    /** Passes [meta] to the installed consumer; failures of the consumer are ignored. */
    fun publish(meta: LlmResponseMeta) {
        runCatching { consumer(meta) }
    }
}
