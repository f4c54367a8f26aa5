package com.syderix.sberai.widget

import org.jetbrains.annotations.NonNls

/**
 * Base name of a resource bundle, resolved on the classpath as messages/TellaVanBundle.properties.
 */
@NonNls
private const val BUNDLE = "messages.TellaVanBundle"
