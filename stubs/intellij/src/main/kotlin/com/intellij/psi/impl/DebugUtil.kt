// Stand-in for the IntelliJ Platform: PSI modification runs directly.
package com.intellij.psi.impl

import com.intellij.openapi.util.ThrowableComputable

object DebugUtil {
    @JvmStatic fun <T, E : Throwable> performPsiModification(trace: String?, runnable: ThrowableComputable<T, E>): T = runnable.compute()
}
