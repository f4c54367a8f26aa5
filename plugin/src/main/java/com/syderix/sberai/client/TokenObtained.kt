/*
 * A single client event with no fields.
 */
package com.syderix.sberai.client

data object TokenObtained : ClientEvent
