/*
 * Names the stages of a settings fetch: idle, in progress, succeeded, failed.
 */
package com.syderix.sberai.service.settings

enum class SettingsFetchState { IDLE, IN_FLIGHT, SUCCESS, FAILED }
