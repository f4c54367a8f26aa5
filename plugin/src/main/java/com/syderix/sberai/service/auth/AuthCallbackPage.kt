package com.syderix.sberai.service.auth

import com.syderix.sberai.widget.TellaVanBundle

/**
 * The pages the browser gets back from the sign-in redirect callback.
 */
object AuthCallbackPage {
    val SUCCESS: String get() = page(TellaVanBundle.message("giga.code.auth.callback.success"))
    val ERROR: String get() = page(TellaVanBundle.message("giga.code.auth.callback.error"))

    private fun page(text: String): String =
        "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>TellaVan</title></head>" +
            "<body style=\"font-family:sans-serif;text-align:center;margin-top:15%\"><p>$text</p></body></html>"
}
