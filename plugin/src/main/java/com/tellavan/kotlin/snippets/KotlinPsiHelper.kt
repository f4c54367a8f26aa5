/*
 * Decides whether a PSI file counts as Kotlin and, for Java light-class wrappers of Kotlin
 * sources, turns the underlying KtFile into a short text outline. extractKotlinDeclarations
 * returns the whole text for short files. Otherwise it gathers declarations that are not private,
 * protected or internal, and sorts function and property signatures into a top-level list or under
 * the nearest enclosing named class or object. formatDeclarations then renders both collections.
 * Signatures carry only names and written types, with "Any" where no type is written.
 */
package com.tellavan.kotlin.snippets

import com.intellij.openapi.diagnostic.Logger
import com.intellij.psi.PsiFile
import com.intellij.psi.PsiJavaFile
import com.intellij.psi.util.PsiTreeUtil
import org.jetbrains.kotlin.asJava.elements.FakeFileForLightClass
import org.jetbrains.kotlin.lexer.KtTokens
import org.jetbrains.kotlin.psi.KtClass
import org.jetbrains.kotlin.psi.KtClassOrObject
import org.jetbrains.kotlin.psi.KtDeclaration
import org.jetbrains.kotlin.psi.KtFile
import org.jetbrains.kotlin.psi.KtFunction
import org.jetbrains.kotlin.psi.KtNamedDeclaration
import org.jetbrains.kotlin.psi.KtProperty
import org.jetbrains.kotlin.psi.KtReferenceExpression
import org.jetbrains.kotlin.psi.psiUtil.parents

object KotlinPsiHelper {

    private val logger = Logger.getInstance(KotlinPsiHelper::class.java)

    /**
     * Any one of three checks is enough: the file is a KtFile, it contains a Kotlin reference
     * expression, or it is a Java file whose name ends in ".kt".
     */
    fun isKotlinFileWithReferences(psiFile: PsiFile): Boolean {
        if (isKotlinFile(psiFile)) return true
        if (PsiTreeUtil.findChildOfType(
                psiFile,
                KtReferenceExpression::class.java
            ) != null
        ) return true
        if (psiFile is PsiJavaFile && isKotlin(psiFile.virtualFile.name)) return true

        return false
    }

    fun isKotlinFile(psiFile: PsiFile): Boolean {
        val isKotlinFile = psiFile is KtFile
        // Logs at info level on every call.
        logger.info("Check psiFile: ${psiFile.originalFile.virtualFile} is KotlinFile=${isKotlinFile}")
        return isKotlinFile
    }

    fun extractKotlinDeclarations(psiFile: PsiFile, maxLinesCount : Int): String {
        // Only FakeFileForLightClass wrappers named "*.kt" are outlined; every other file gets an
        // empty string.
        if (psiFile is PsiJavaFile && isKotlin(psiFile.virtualFile.name) && psiFile is FakeFileForLightClass) {
            val ktFile = psiFile.ktFile
            val lines = ktFile.text.lines()
            // With a limit of 50, a 30-line file is returned whole, trimmed.
            if (lines.size < maxLinesCount ) {
                return ktFile.text.trim()
            }
            val topLevelDeclarations = mutableListOf<String>()
            val classDeclarations = mutableMapOf<String, MutableList<String>>()

            // Get all public declarations (no private/protected/internal)
            val allDeclarations = PsiTreeUtil.collectElementsOfType(ktFile, KtDeclaration::class.java)

            // Declarations that are not KtNamedDeclaration, or have no modifier list, count as
            // public.
            val publicDeclarations = allDeclarations.filter { declaration ->
                val modifierList = (declaration as? KtNamedDeclaration)?.modifierList
                modifierList == null || (!modifierList.hasModifier(KtTokens.PRIVATE_KEYWORD) &&
                        !modifierList.hasModifier(KtTokens.PROTECTED_KEYWORD) &&
                        !modifierList.hasModifier(KtTokens.INTERNAL_KEYWORD))
            }
            publicDeclarations.forEach { decl ->
                when (decl) {
                    is KtClassOrObject -> {
                        val className = decl.name ?: return@forEach
                        // Replaces any list already stored under this name, so classes sharing a
                        // simple name share one entry.
                        classDeclarations[className] = mutableListOf()

                        // Handle primary constructor properties
                        if (decl is KtClass) {
                            decl.primaryConstructorParameters
                                .filter { it.hasValOrVar() }
                                .forEach { param ->
                                    val propSig = "    ${param.name}: ${param.typeReference?.text ?: "Any"}"
                                    classDeclarations[className]?.add(propSig)
                                }
                        }
                    }

                    is KtFunction -> {
                        val signature = buildFunctionSignature(decl)
                        // Top level here means the direct parent is the KtFile; local functions
                        // are skipped.
                        if (isTopLevel(decl)) topLevelDeclarations.add(signature)
                        else if (!decl.isLocal) {
                            // The nearest enclosing class or object picks the group; if it has no
                            // name, as with an object expression, the function is dropped.
                            val parentClass = decl.parents.filterIsInstance<KtClassOrObject>().firstOrNull()?.name
                            parentClass?.let {
                                classDeclarations.getOrPut(it) { mutableListOf() }
                                    .add("    $signature")
                            }
                        }
                    }

                    is KtProperty -> {
                        val signature = buildPropertySignature(decl)
                        if (decl.isTopLevel) topLevelDeclarations.add(signature)
                        else if (!decl.isLocal) {
                            val parentClass = decl.parents.filterIsInstance<KtClassOrObject>().firstOrNull()?.name
                            parentClass?.let {
                                classDeclarations.getOrPut(it) { mutableListOf() }
                                    .add("    $signature")
                            }
                        }
                    }
                }
            }

            return formatDeclarations(topLevelDeclarations, classDeclarations)
        }
        return ""
    }


    private fun buildFunctionSignature(function: KtFunction): String {
        // An unnamed function yields an empty string, which is still added as a line.
        val name = function.name ?: return ""
        // Modifiers, default values and the return type are left out, so fun f(a: Int, b) renders
        // as "fun f(a: Int, b: Any)".
        val params = function.valueParameters.joinToString(", ") {
            "${it.name}: ${it.typeReference?.text ?: "Any"}"
        }


        return "fun $name($params)"
    }

    private fun buildPropertySignature(property: KtProperty): String {
        val name = property.name ?: return ""
        val type = property.typeReference?.text ?: "Any"


        // Every property is written as val, including var properties.
        return "val $name: $type"
    }

    private fun formatDeclarations(
        topLevel: List<String>,
        classMembers: Map<String, List<String>>
    ): String {
        return buildString {

            // The top-level block comes first with a trailing blank line, then one block per class
            // in map insertion order.
            if (topLevel.isNotEmpty()) {
                appendLine("// Top-level declarations")
                appendLine(topLevel.joinToString("\n"))
                appendLine()
            }

            classMembers.forEach { (className, members) ->
                appendLine("class $className {")
                // A class with no members still prints its braces around one empty line.
                appendLine(members.joinToString("\n"))
                appendLine("}")
            }
        }
    }

    private fun isTopLevel(declaration: KtDeclaration): Boolean {
        return declaration.parent is KtFile
    }

    private fun isKotlin(name: String) : Boolean {
        // The file extension alone decides.
        return name.endsWith(".kt")
    }
}
