// Stand-in for the IntelliJ Platform: toolbars need no refresh here.
package com.intellij.openapi.actionSystem.impl

object ActionToolbarImpl {
    @JvmStatic fun updateAllToolbarsImmediately() {}
}
