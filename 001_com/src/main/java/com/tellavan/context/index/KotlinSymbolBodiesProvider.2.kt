package com.tellavan.context.index

/**
 * Symbol name excluded from results, as in the names provider.
 */
private const val ANONYMOUS_ID = "<anonymous>"
