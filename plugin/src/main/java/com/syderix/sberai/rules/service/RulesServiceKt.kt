@file:JvmName("RulesServiceKt")

package com.syderix.sberai.rules.service

import java.nio.file.Path

/**
 * Returns true if the given path is under the global rules directory (~/.tellavan/rules).
 */
fun Path.isGlobalRulePath(): Boolean =
    this.startsWith(RulesService.getGlobalRulesDirectory().toString())
