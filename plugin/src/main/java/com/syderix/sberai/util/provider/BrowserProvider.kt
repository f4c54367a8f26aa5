/*
 * Opens two fixed portal pages, or a URI supplied by the caller, in the browser through IntelliJ's
 * BrowserUtil.
 */
package com.syderix.sberai.util.provider

import com.intellij.ide.BrowserUtil
import java.net.URI

object BrowserProvider {
    fun account() = BrowserUtil.browse("https://portal.example/services/assistant")

    fun feedback() = BrowserUtil.browse("https://portal.example/support")

    /**
     * Passes the caller's callback URI to the browser unchanged.
     */
    fun connectAiFactory(callback: URI) = BrowserUtil.browse(callback)
}
