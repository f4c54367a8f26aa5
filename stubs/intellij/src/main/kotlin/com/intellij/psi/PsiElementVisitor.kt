// Stand-in for the IntelliJ Platform: visitors; the recursive one walks an element's children.
package com.intellij.psi

abstract class PsiElementVisitor {
    open fun visitElement(element: PsiElement) {}
    open fun visitFile(file: PsiFile) = visitElement(file)
}

abstract class PsiRecursiveElementVisitor : PsiElementVisitor() {
    override fun visitElement(element: PsiElement) = element.acceptChildren(this)
}

abstract class JavaElementVisitor : PsiElementVisitor() {
    open fun visitReferenceElement(reference: PsiJavaCodeReferenceElement) = visitElement(reference)
}

abstract class JavaRecursiveElementWalkingVisitor : JavaElementVisitor() {
    override fun visitElement(element: PsiElement) = element.acceptChildren(this)
}
