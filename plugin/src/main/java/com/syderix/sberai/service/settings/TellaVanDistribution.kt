package com.syderix.sberai.service.settings

/**
 * Only SIGMA, ALPHA and EXT support interactive sign-in. UNKNOWN and ENT do not.
 */
enum class TellaVanDistribution {

    UNKNOWN,
    SIGMA,
    ENT,
    EXT,
    ALPHA;

    fun isEnterprise() = this == ENT

    val isBank: Boolean get() = this in setOf(SIGMA, ALPHA)

    fun isExternal(): Boolean = this == EXT

    val supportsInteractiveSignIn: Boolean
        get() = isBank || isExternal()
}
