package com.syderix.sberai.service.auth

/** Action taken on a sign-in poll tick. */
enum class SignInPollAction {
    /** Fetch the settings. */
    FETCH_SETTINGS,

    /** Re-check the auth status. */
    RECHECK_AUTH,

    /** Nothing to do this tick. */
    SKIP
}
