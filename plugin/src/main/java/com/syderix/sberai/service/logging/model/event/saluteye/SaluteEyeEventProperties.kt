/*
 * Marker with no members; T in SaluteEyeEvent must implement it.
 */
package com.syderix.sberai.service.logging.model.event.saluteye

interface SaluteEyeEventProperties
