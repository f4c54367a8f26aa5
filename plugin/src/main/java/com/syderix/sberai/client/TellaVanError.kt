/*
 * Backend error kinds, each paired with a code string; UNKNOWN is the kind a
 * TellaVanClientResponseException carries when none is given.
 */
package com.syderix.sberai.client

enum class TellaVanError(val code: String) {
    UNKNOWN(""),
    IAM_401("14011"),
    IAM_4031("24031"),
    IAM_4032("34032"),
    IAM_429("14291"),
    IAM_500("45001"),
    IAM_504("55041"),
    AG_400("74001"),
    AG_404("64041"),
    AG_500("85001"),
    AG_504("95041"),
    INF_400("114001"),
    INF_413("124131"),
    INF_404("134041"),
    INF_422("104221"),
    /**
     * Unlike the numeric codes, this code string equals the entry's own name;
     * isTokenLimitExhausted checks for this entry.
     */
    TOKEN_LIMIT_EXHAUSTED("TOKEN_LIMIT_EXHAUSTED")
}
