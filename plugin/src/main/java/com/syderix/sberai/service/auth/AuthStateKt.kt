@file:JvmName("AuthStateKt")

package com.syderix.sberai.service.auth

import com.syderix.sberai.service.settings.SettingsFetchState

/**
 * Определяет действие при опросе входа по состоянию аутентификации и загрузки настроек.
 *
 * @param auth текущее состояние аутентификации
 * @param fetch текущее состояние загрузки настроек
 * @return действие которое следует выполнить
 */
fun signInPollAction(auth: AuthState, fetch: SettingsFetchState): SignInPollAction {
    // Polling acts only while the state is unauthorized.
    if (auth !is AuthState.Unauthorized) return SignInPollAction.SKIP
    return when (fetch) {
        // A running fetch is not duplicated. Any state other than IN_FLIGHT or SUCCESS starts a
        // new fetch.
        SettingsFetchState.IN_FLIGHT -> SignInPollAction.SKIP
        SettingsFetchState.SUCCESS -> SignInPollAction.RECHECK_AUTH
        else -> SignInPollAction.FETCH_SETTINGS
    }
}
