package com.syderix.sberai.client.optin

/** Marks client API meant for the plug-in itself only. */
@RequiresOptIn(level = RequiresOptIn.Level.WARNING)
@Retention(AnnotationRetention.BINARY)
@Target(AnnotationTarget.FUNCTION, AnnotationTarget.CLASS)
annotation class InternalTellaVanApi
