/*
 * Panel callbacks for the inline chat, each one a no-op by default.
 */
package com.syderix.sberai.inline

interface InlineChatListener {
    fun enter() {}
    fun cancel() {}
    fun accept() {}
    fun reject() {}
}
