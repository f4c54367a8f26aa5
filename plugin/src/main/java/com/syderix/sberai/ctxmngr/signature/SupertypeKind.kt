/*
 * Distinguishes whether a resolved supertype is a superclass or an interface.
 */
package com.syderix.sberai.ctxmngr.signature

enum class SupertypeKind { SUPERCLASS, INTERFACE }
