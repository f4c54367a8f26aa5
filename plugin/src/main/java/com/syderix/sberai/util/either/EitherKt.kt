/*
 * either captures any Throwable as a Failure, and getOrThrow rethrows it.
 */
package com.syderix.sberai.util.either

fun <T, E : Throwable> Either<out T, out E>.getOrThrow(): T = when (this) {
    is Either.Result -> value
    is Either.Failure -> throw e
}

fun <R> either(callable: () -> R): Either<R, Throwable> = try {
    Either.Result(callable())
} catch (e: Throwable) {
    Either.Failure(e)
}
