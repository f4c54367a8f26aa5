/*
 * Finds which constants of a SearchBy enum name a library in the collection.
 */
package com.syderix.sberai.util.openapi

import com.intellij.openapi.roots.libraries.Library
import com.syderix.sberai.testgen.api.SearchBy
import java.util.Locale

fun <T> Collection<Library>.findLibraries(clazz: Class<T>): List<T> where T : Enum<T>, T : SearchBy {
	// Names are lowercased, so a constant matches only when its non-empty searchBy equals a
	// lowercased name exactly.
	val names = map { it.presentableName.lowercase(Locale.getDefault()) }
		.toSet()
	return clazz.enumConstants
		.filter { it.searchBy.isNotEmpty() && names.contains(it.searchBy) }
}
