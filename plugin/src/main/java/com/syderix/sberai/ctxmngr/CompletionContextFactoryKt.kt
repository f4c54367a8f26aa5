/*
 * Line limits, prefix budget share and chars-per-token ratio used by CompletionContextFactory.
 */
@file:JvmName("CompletionContextFactoryKt")

package com.syderix.sberai.ctxmngr

const val MIN_PREFIX_LINES = 35
const val MAX_PREFIX_LINES = 100
const val MIN_SUFFIX_LINES = 20
const val MAX_SUFFIX_LINES = 50
const val PREFIX_BUDGET_RATIO = 0.7
const val CHARS_PER_TOKEN = 6
