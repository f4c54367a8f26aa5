/*
 * Contract for components that expose a list of action groups.
 */
package com.syderix.sberai.widget.toolWindow

import com.intellij.openapi.actionSystem.ActionGroup

interface WithActionGroups {
    fun getActionGroups(): List<ActionGroup>
}
