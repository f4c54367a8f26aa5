package com.syderix.sberai.client.config.model

/**
 * Плоский набор URL сервисов клиента.
 *
 * Незаданный URL хранится как пустая строка.
 */
data class Urls(
    val accountAuth: String = "",
    val accountSignIn: String = "",
    val accountUninstall: String = "",
    val accountGitverseSignIn: String = "",
    val auth: String = "",
    val chat: String = "",
    val agent: String = "",
    val landing: String = "",
    val logger: String = "",
    val load: String = "",
    val limits: String = "",
    val events: String = "",
    val model: String = "",
    val testSuite: String = "",
    val updater: String = "",
    val updaterVersions: String = "",
    val vendor: String = "",
    val docs: String = "",
    val embeddings: String = "",
    val reranker: String = "",
)
