// Stand-in for the IntelliJ Platform.
package com.intellij.psi.impl.file

import com.intellij.psi.PsiQualifiedNamedElement

abstract class PsiPackageBase : PsiQualifiedNamedElement
