/*
 * Carries either a success value in Result or an error in Failure.
 */
package com.syderix.sberai.util.either

sealed class Either<T, E> {
    data class Result<T, E>(val value: T) : Either<T, E>()
    data class Failure<T, E>(val e: E) : Either<T, E>()
}
