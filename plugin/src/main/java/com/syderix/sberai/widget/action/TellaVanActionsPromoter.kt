package com.syderix.sberai.widget.action

import com.intellij.openapi.actionSystem.ActionPromoter
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.DataContext
import com.syderix.sberai.TellaVanAction

/**
 * sortedByDescending is stable, so TellaVan actions move first and each group keeps its incoming
 * order.
 */
class TellaVanActionsPromoter : ActionPromoter {

    // TellaVan actions go first
    @Suppress("UnstableApiUsage")
    override fun promote(
        actions: List<AnAction>,
        context: DataContext
    ): List<AnAction> = actions.sortedByDescending { it is TellaVanAction }
}
