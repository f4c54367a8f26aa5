// Stand-in for the IntelliJ Platform (Kotlin plug-in): stub index keys (the indexes hold nothing).
package org.jetbrains.kotlin.idea.stubindex

import com.intellij.psi.stubs.StubIndexKey
import org.jetbrains.kotlin.psi.KtClassOrObject
import org.jetbrains.kotlin.psi.KtNamedFunction

object KotlinClassShortNameIndex {
    @JvmStatic val indexKey: StubIndexKey<String, KtClassOrObject> = StubIndexKey.createIndexKey("org.jetbrains.kotlin.idea.stubindex.KotlinClassShortNameIndex")
}

object KotlinFunctionShortNameIndex {
    @JvmStatic val indexKey: StubIndexKey<String, KtNamedFunction> = StubIndexKey.createIndexKey("org.jetbrains.kotlin.idea.stubindex.KotlinFunctionShortNameIndex")
}
