/*
 * A closed set of client events, each a data object with no payload.
 */
package com.syderix.sberai.client

sealed interface UserNotification : ClientEvent {
    data object LicenseIsNotActive : UserNotification
    data object LimitReached : UserNotification
    data object LicenseError : UserNotification
}
