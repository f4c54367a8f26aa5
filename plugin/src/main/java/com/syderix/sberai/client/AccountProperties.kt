package com.syderix.sberai.client

/** The signed-in user and the account modes in effect. */
data class AccountProperties(
    val userId: String?,
    val userName: String?,
    val accountEnabled: Boolean,
    val onPremEnabled: Boolean
)
