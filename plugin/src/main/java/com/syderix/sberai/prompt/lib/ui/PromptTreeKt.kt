package com.syderix.sberai.prompt.lib.ui

import java.util.Enumeration

/**
 * Лениво преобразует элементы перечисления.
 */
private fun <T, R> Enumeration<T>.map(transform: (T) -> R) =
    iterator().asSequence().map(transform)
