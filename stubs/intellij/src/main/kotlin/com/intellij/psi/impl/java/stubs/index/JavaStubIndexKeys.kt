// Stand-in for the IntelliJ Platform.
package com.intellij.psi.impl.java.stubs.index

import com.intellij.psi.PsiClass
import com.intellij.psi.PsiMethod
import com.intellij.psi.stubs.StubIndexKey

object JavaStubIndexKeys {
    @JvmField val CLASS_SHORT_NAMES: StubIndexKey<String, PsiClass> = StubIndexKey.createIndexKey("java.class.shortname")
    @JvmField val METHODS: StubIndexKey<String, PsiMethod> = StubIndexKey.createIndexKey("java.method.name")
}
