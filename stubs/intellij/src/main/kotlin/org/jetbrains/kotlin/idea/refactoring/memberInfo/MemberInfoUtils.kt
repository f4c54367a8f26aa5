// Stand-in for the IntelliJ Platform (Kotlin plug-in).
@file:JvmName("MemberInfoUtilsKt")
package org.jetbrains.kotlin.idea.refactoring.memberInfo

import org.jetbrains.kotlin.psi.KtClassOrObject

fun KtClassOrObject.qualifiedClassNameForRendering(): String = fqName?.asString() ?: name ?: "[Anonymous]"
