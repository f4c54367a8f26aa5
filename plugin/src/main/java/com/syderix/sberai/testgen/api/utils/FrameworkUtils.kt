/*
 * Returns the enum constants whose search text appears in some library's name.
 */
package com.syderix.sberai.testgen.api.utils

import com.intellij.openapi.roots.libraries.Library
import com.syderix.sberai.testgen.api.SearchBy

import java.util.Locale

object FrameworkUtils {

    inline fun <reified F : Enum<F>> getAvailable(libraries: Collection<Library>): List<F>
            where F : SearchBy = enumValues<F>().filter { fw ->
        libraries.any { lib ->
            val name = lib.presentableName.lowercase(Locale.getDefault())
            // A substring test on the name lowercased with the default locale, so a searchBy with
            // uppercase letters never matches; no libraries gives an empty list.
            name.contains(fw.searchBy)
        }
    }
}
