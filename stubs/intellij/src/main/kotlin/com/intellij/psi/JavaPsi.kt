// Stand-in for the IntelliJ Platform: Java PSI types (no Java parser: they are never built here).
package com.intellij.psi

import com.intellij.openapi.project.Project
import com.intellij.psi.search.GlobalSearchScope

interface PsiJavaFile : PsiFile {
    /**
     * The import list is always null in this stub, whereas a parsed platform Java file gives its
     * import statements.
     */
    val importList: PsiImportList? get() = null
}

interface PsiImportList : PsiElement {
    val importStatements: Array<PsiImportStatement>
}

interface PsiImportStatement : PsiElement {
    val qualifiedName: String?
    val isOnDemand: Boolean
}

interface PsiPackageStatement : PsiElement {
    val packageName: String
}

interface PsiModifierList : PsiElement {
    fun hasModifierProperty(name: String): Boolean
}

interface PsiModifierListOwner : PsiElement {
    val modifierList: PsiModifierList?
    fun hasModifierProperty(name: String): Boolean
}

interface PsiMember : PsiModifierListOwner {
    val containingClass: PsiClass?
}

interface PsiClass : PsiMember, PsiNameIdentifierOwner, PsiQualifiedNamedElement {
    override var name: String?
    val isInterface: Boolean
    val methods: Array<PsiMethod>
    fun findFieldByName(name: String, checkBases: Boolean): PsiField?
    fun findMethodsByName(name: String, checkBases: Boolean): Array<PsiMethod>
}

interface PsiMethod : PsiMember, PsiNameIdentifierOwner {
    override val name: String
    override val modifierList: PsiModifierList
    val returnType: PsiType?
    val parameterList: PsiParameterList
    val body: PsiCodeBlock?
    val isConstructor: Boolean
}

interface PsiVariable : PsiModifierListOwner, PsiNameIdentifierOwner {
    val type: PsiType
}

interface PsiField : PsiMember, PsiVariable {
    override val name: String
}

interface PsiParameter : PsiVariable

interface PsiParameterList : PsiElement {
    val parameters: Array<PsiParameter>
}

interface PsiIdentifier : PsiElement

interface PsiStatement : PsiElement

interface PsiCodeBlock : PsiElement {
    val statements: Array<PsiStatement>
}

interface PsiBlockStatement : PsiStatement {
    val codeBlock: PsiCodeBlock
}

interface JavaResolveResult {
    val element: PsiElement?
}

interface PsiJavaReference : PsiReference {
    fun advancedResolve(incompleteCode: Boolean): JavaResolveResult
}

interface PsiJavaCodeReferenceElement : PsiElement, PsiJavaReference

abstract class PsiType {
    abstract val presentableText: String
    abstract val canonicalText: String
}

abstract class PsiClassType : PsiType() {
    abstract val parameters: Array<PsiType>
    abstract fun resolve(): PsiClass?
}

abstract class PsiArrayType : PsiType() {
    abstract val deepComponentType: PsiType
}

object PsiModifier {
    const val PUBLIC = "public"
    const val PROTECTED = "protected"
    const val PRIVATE = "private"
    const val ABSTRACT = "abstract"
}

open class JavaPsiFacade(private val project: Project) {
    /**
     * findClass always gives null in this stub, whereas the platform looks the class up by
     * qualified name within the scope.
     */
    open fun findClass(qualifiedName: String, scope: GlobalSearchScope): PsiClass? = null

    companion object {
        @JvmStatic fun getInstance(project: Project): JavaPsiFacade = project.getService(JavaPsiFacade::class.java)
    }
}
