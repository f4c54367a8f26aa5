package com.syderix.sberai.client.limits

import com.syderix.sberai.client.limits.model.UserLimitsResponse

/**
 * Single source of user limits; callers must handle a null result.
 */
interface UserLimitsService {

    /** Fetches the current user limits. Returns null when no data. */
    fun fetchLimits(): UserLimitsResponse?
}
