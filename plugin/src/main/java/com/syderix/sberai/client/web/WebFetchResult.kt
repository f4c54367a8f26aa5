package com.syderix.sberai.client.web

/**
 * Результат загрузки веб-страницы.
 *
 * @property statusCode HTTP-код ответа.
 * @property content Распарсенное содержимое страницы в виде текста. Пустая строка, если контент не получен.
 */
data class WebFetchResult(
    val statusCode: Int,
    val content: String,
)
