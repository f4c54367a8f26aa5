// Stand-in for the IntelliJ Platform (Python plug-in): Python PSI types (no Python parser: they are never built here).
package com.jetbrains.python.psi

import com.intellij.psi.PsiElement
import com.intellij.psi.PsiNameIdentifierOwner
import com.intellij.psi.PsiNamedElement
import com.intellij.psi.PsiReference
import com.intellij.psi.util.QualifiedName
import com.jetbrains.python.psi.types.TypeEvalContext

interface PyElement : PsiElement

interface PyExpression : PyElement

interface PyDecorator : PyElement

interface PyDecoratorList : PyElement {
    val decorators: Array<PyDecorator>
}

interface PyArgumentList : PyElement {
    val arguments: Array<PyExpression>
}

interface PyAnnotation : PyElement {
    val value: PyExpression?
}

interface PyParameter : PyElement, PsiNamedElement

interface PyNamedParameter : PyParameter {
    val annotation: PyAnnotation?
    val annotationValue: String?
    val isKeywordContainer: Boolean
    val isPositionalContainer: Boolean
    val defaultValue: PyExpression?
}

interface PyParameterList : PyElement {
    val parameters: Array<PyParameter>
}

interface PyReferenceExpression : PyExpression, PsiNamedElement {
    override val reference: PsiReference
}

interface PyCallExpression : PyExpression {
    val callee: PyExpression?
}

interface PyTargetExpression : PyExpression, PsiNamedElement {
    val qualifier: PyExpression?
    val annotation: PyAnnotation?
    val annotationValue: String?
    fun findAssignedValue(): PyExpression?
}

interface PyFunction : PyElement, PsiNameIdentifierOwner {
    val qualifiedName: String?
    val decoratorList: PyDecoratorList?
    val parameterList: PyParameterList
    val annotation: PyAnnotation?
    val annotationValue: String?
}

interface PyClass : PyElement, PsiNameIdentifierOwner {
    val qualifiedName: String?
    val decoratorList: PyDecoratorList?
    val superClassExpressionList: PyArgumentList?
    val methods: Array<PyFunction>
    val nestedClasses: Array<PyClass>
    val classAttributes: List<PyTargetExpression>
    fun findMethodByName(name: String?, inherited: Boolean, context: TypeEvalContext?): PyFunction?
    fun getSuperClasses(context: TypeEvalContext?): Array<PyClass>
}

interface PyImportElement : PyElement, PsiNamedElement {
    val importedQName: QualifiedName?
    val importReferenceExpression: PyReferenceExpression?
}

interface PyImportStatementBase : PyElement {
    val importElements: Array<PyImportElement>
}

interface PyImportStatement : PyImportStatementBase

interface PyFromImportStatement : PyImportStatementBase {
    val importSource: PyReferenceExpression?
}
