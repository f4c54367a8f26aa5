// Stand-in for the IntelliJ Platform (Kotlin plug-in): the Java view of a Kotlin file.
package org.jetbrains.kotlin.asJava.elements

import com.intellij.psi.PsiJavaFile
import org.jetbrains.kotlin.psi.KtFile

abstract class FakeFileForLightClass : PsiJavaFile {
    abstract val ktFile: KtFile
}
