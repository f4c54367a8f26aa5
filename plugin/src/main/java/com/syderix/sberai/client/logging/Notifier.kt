/*
 * Declares a sink for warning and informational text messages.
 */
package com.syderix.sberai.client.logging

interface Notifier {
    fun warning(text:String)
    fun info(text:String)
}
