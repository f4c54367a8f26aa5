/*
 * Declares an unchecked exception with no message or fields of its own.
 */
package com.syderix.sberai.service.generation.completion

class ThrottlingException : RuntimeException()
