@file:JvmName("UrlsKt")

package com.syderix.sberai.client.config.model

/**
 * Преобразует секции конфигурации в плоский [Urls].
 *
 * Отсутствующий optional URL остаётся пустой строкой.
 */
fun Configuration.toUrls(): Urls =
    Urls(
        accountAuth = auth.accountUrl,
        accountSignIn = account.signInUrl,
        accountGitverseSignIn = account.gitVerseSignIn,
        auth = auth.url,
        chat = chat.url,
        agent = agent.url,
        landing = landing.url,
        logger = logger.url,
        load = load?.url ?: "",
        limits = limits?.url ?: "",
        events = events.url,
        model = completion.url,
        testSuite = testSuite?.url ?: "",
        updater = updater.url,
        updaterVersions = updater.versionsUrl,
        embeddings = embeddings.url,
        reranker = reranker.url,
        docs = docs.url,
        vendor = vendor.url,
    )
