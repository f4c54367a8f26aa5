/*
 * A client event carrying updated user properties; so far only a user id.
 */
package com.syderix.sberai.client

sealed interface UserPropertyUpdate : ClientEvent {
    data class Id(val userId: String) : UserPropertyUpdate
}
