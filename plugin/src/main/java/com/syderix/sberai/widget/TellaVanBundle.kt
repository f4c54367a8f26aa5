package com.syderix.sberai.widget

import org.jetbrains.annotations.NonNls
import org.jetbrains.annotations.PropertyKey
import java.text.MessageFormat
import java.util.ResourceBundle
import java.util.function.Supplier

/**
 * Base name of a resource bundle, resolved on the classpath as messages/TellaVanBundle.properties.
 */
@NonNls
private const val BUNDLE = "messages.TellaVanBundle"

/** Plug-in texts; params fill {0}-style placeholders (no params: the text is returned as is). */
object TellaVanBundle {
    fun message(@PropertyKey(resourceBundle = BUNDLE) key: String, vararg params: Any?): String =
        ResourceBundle.getBundle(BUNDLE).getString(key).let { if (params.isEmpty()) it else MessageFormat.format(it, *params) }

    fun lazy(@PropertyKey(resourceBundle = BUNDLE) key: String, vararg params: Any?): Supplier<String> =
        Supplier { message(key, *params) }
}
