// Stand-in for the IntelliJ Platform (Kotlin plug-in): Kotlin PSI types (no Kotlin parser: they are never built here).
package org.jetbrains.kotlin.psi

import com.intellij.psi.PsiElement
import com.intellij.psi.PsiNameIdentifierOwner
import org.jetbrains.kotlin.lexer.KtModifierKeywordToken
import org.jetbrains.kotlin.name.FqName
import org.jetbrains.kotlin.name.Name

interface KtElement : PsiElement

interface KtExpression : KtElement

interface KtReferenceExpression : KtExpression

interface KtSimpleNameExpression : KtReferenceExpression

interface KtTypeReference : KtElement

interface KtAnnotationEntry : KtElement {
    val shortName: Name?
}

interface KtModifierList : KtElement {
    val annotationEntries: List<KtAnnotationEntry>
    fun hasModifier(tokenType: KtModifierKeywordToken): Boolean
}

interface KtModifierListOwner : KtElement {
    val modifierList: KtModifierList?
}

interface KtDeclaration : KtExpression, KtModifierListOwner

abstract class KtNamedDeclaration : KtDeclaration, PsiNameIdentifierOwner {
    abstract val fqName: FqName?
    abstract fun setName(name: String): PsiElement
}

abstract class KtParameter : KtNamedDeclaration() {
    abstract val valOrVarKeyword: PsiElement?
    abstract val isMutable: Boolean
    abstract val typeReference: KtTypeReference?
    abstract fun hasValOrVar(): Boolean
}

abstract class KtProperty : KtNamedDeclaration() {
    abstract val isVar: Boolean
    abstract val isTopLevel: Boolean
    abstract val isLocal: Boolean
    abstract val typeReference: KtTypeReference?
}

/**
 * KtFunction is an abstract class here, but in the Kotlin plug-in it is an interface, so this stub
 * can be extended but not implemented.
 */
abstract class KtFunction : KtNamedDeclaration() {
    abstract val valueParameters: List<KtParameter>
    abstract val valueParameterList: KtElement?
    abstract val typeParameterList: KtElement?
    abstract val typeReference: KtTypeReference?
    abstract val receiverTypeReference: KtTypeReference?
    abstract val bodyExpression: KtExpression?
    abstract val isLocal: Boolean
}

abstract class KtNamedFunction : KtFunction() {
    abstract val isTopLevel: Boolean
}

abstract class KtConstructor<T : KtConstructor<T>> : KtFunction() {
    abstract fun getContainingClassOrObject(): KtClassOrObject
    val containingClassOrObject: KtClassOrObject @JvmName("containingClassOrObject") get() = getContainingClassOrObject()
}

abstract class KtPrimaryConstructor : KtConstructor<KtPrimaryConstructor>()

abstract class KtSecondaryConstructor : KtConstructor<KtSecondaryConstructor>() {
    /**
     * In the Kotlin plug-in this returns the narrower KtConstructorDelegationCall; here it returns
     * only KtElement.
     */
    abstract fun getDelegationCall(): KtElement
}

abstract class KtClassOrObject : KtNamedDeclaration() {
    abstract val typeParameterList: KtElement?
    abstract val primaryConstructor: KtPrimaryConstructor?
    abstract val secondaryConstructors: List<KtSecondaryConstructor>
    abstract val declarations: List<KtDeclaration>
    abstract fun getSuperTypeList(): KtElement?
    val superTypeList: KtElement? @JvmName("superTypeList") get() = getSuperTypeList()
    abstract fun isTopLevel(): Boolean
}

abstract class KtClass : KtClassOrObject() {
    abstract val primaryConstructorParameters: List<KtParameter>
    abstract fun isInterface(): Boolean
    abstract fun isEnum(): Boolean
    abstract fun isData(): Boolean
    abstract fun isSealed(): Boolean
}

abstract class KtEnumEntry : KtClass()

abstract class KtObjectDeclaration : KtClassOrObject() {
    abstract fun isCompanion(): Boolean
}
