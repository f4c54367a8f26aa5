/*
 * Declares TellaVanAction, an empty interface with no members.
 */
package com.syderix.sberai

interface TellaVanAction
