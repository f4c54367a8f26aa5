package com.tellavan.java.snippets

import com.intellij.openapi.project.Project
import com.intellij.openapi.project.guessProjectDir
import com.intellij.openapi.roots.ProjectFileIndex
import com.intellij.openapi.roots.ProjectRootManager
import com.intellij.psi.JavaPsiFacade
import com.intellij.psi.PsiClass
import com.intellij.psi.PsiField
import com.intellij.psi.PsiFile
import com.intellij.psi.PsiJavaFile
import com.intellij.psi.PsiManager
import com.intellij.psi.PsiMember
import com.intellij.psi.PsiMethod
import com.intellij.psi.PsiModifier
import com.intellij.psi.search.GlobalSearchScope
import com.intellij.psi.util.PsiTreeUtil

/**
 * Helper object for working with Java PSI elements.
 * Contains common logic for extracting declarations, file type detection,
 * and files collecting from imports statements.
 */
object JavaPsiHelper {

    fun isJavaFile(psiFile: PsiFile): Boolean {
        return psiFile is PsiJavaFile
    }

    /**
     * Extracts only declarations from a Java file (no method bodies),
     * similar to C++ header extraction, but using PSI.
     *
     * @param psiFile The PSI file to extract declarations from.
     * @param maxLinesCount Files with fewer lines are returned as trimmed text.
     *
     * @return string representation of the declarations.
     */
    fun extractJavaDeclarations(psiFile: PsiFile, maxLinesCount: Int): String {
        // Handle java class file via PSI first
        val javaFile = psiFile as? PsiJavaFile ?: return ""

        // Use fallback text extraction for files with few lines
        val lines = javaFile.text.lines()
        // Files shorter than maxLinesCount are returned whole; with maxLinesCount 50, a 49-line
        // file comes back unchanged apart from trimmed edges.
        if (lines.size < maxLinesCount) {
            return javaFile.text.trim()
        }

        // Init structures
        val topLevel = mutableListOf<String>()
        // Keyed by simple class name, so same-named classes share one block. mutableMapOf keeps
        // insertion order, so blocks follow the order classes are first seen.
        val classMembers = mutableMapOf<String, MutableList<String>>()

        // Collect all PsiMember elements + keep only public members
        val members = PsiTreeUtil.collectElementsOfType(javaFile, PsiMember::class.java)
            .filter { member ->
                // FIXME: exclude nested classes(?)
                member.hasModifierProperty(PsiModifier.PUBLIC)
            }

        // Classify members into top-level members or class members
        for (member in members) {
            when (member) {
                is PsiClass -> {
                    // Anonymous classes have no name and get no block.
                    val clsName = member.name ?: continue
                    // A fresh list replaces any members already collected under the same simple
                    // name.
                    classMembers[clsName] = mutableListOf()
                }
                is PsiMethod -> {
                    val methodSig = buildMethodSignature(member)
                    val parentClass = member.containingClass?.name
                    if (parentClass != null) {
                        // Public members of a non-public class still get a block, created here on
                        // first use.
                        classMembers.getOrPut(parentClass) { mutableListOf() }.add("    $methodSig")
                    } else {
                        topLevel.add(methodSig)
                    }
                }
                is PsiField -> {
                    val fieldSig = buildFieldSignature(member)
                    val parentClass = member.containingClass?.name
                    if (parentClass != null) {
                        classMembers.getOrPut(parentClass) { mutableListOf() }.add("    $fieldSig")
                    } else {
                        topLevel.add(fieldSig)
                    }
                }
            }
        }

        val result = formatDeclarations(topLevel, classMembers)

        return result
    }

    private fun buildMethodSignature(method: PsiMethod): String {
        val name = method.name
        // Constructors have no return type and so render as "void Name(...)".
        val returnType = method.returnType?.presentableText ?: "void"
        val params = method.parameterList.parameters
            .joinToString(", ") { param ->
                "${param.type.presentableText} ${param.name}"
            }

        // e.g. "List<String> get(int index);"; modifiers, annotations and throws clauses are
        // dropped.
        return "$returnType $name($params);"
    }

    private fun buildFieldSignature(field: PsiField): String {
        val type = field.type.presentableText
        val name = field.name

        // Field initializers and modifiers are dropped.
        return "$type $name;"
    }

    private fun formatDeclarations(topLevel: List<String>, classMembers: Map<String, List<String>>): String {
        val result = buildString {
            if (topLevel.isNotEmpty()) {
                appendLine("// Top-level declarations")
                // The second appendLine leaves a blank line before the class blocks.
                appendLine(topLevel.joinToString(separator = "\n")).appendLine()
            }

            // A class with no public members still prints as an empty "class X { }" block.
            classMembers.forEach { (clsName, members) ->
                appendLine("class $clsName {")
                appendLine(members.joinToString(separator = "\n"))
                appendLine("}")
            }
        }
        return result
    }

    /**
     * Finds Java files collecting from import statements in the given PsiFile.
     *
     * @param psiFile The PSI file to analyze.
     * @param project The current project.
     *
     * @return A list of Java PsiFile objects found in the project.
     */
    fun getJavaImports(psiFile: PsiFile, project: Project): List<PsiFile> {
        // Collect imports from the file
        val javaFile = psiFile as? PsiJavaFile ?: return emptyList()
        val importList = javaFile.importList ?: return emptyList()
        // Static imports are kept in a separate list and are not looked at here.
        val importStatements = importList.importStatements
        if (importStatements.isEmpty()) return emptyList()

        // Find PsiFiles for each import
        val resultImports = mutableListOf<PsiFile>()
        val psiFacade = JavaPsiFacade.getInstance(project)
        for (stmt in importStatements) {
            val fqName = stmt.qualifiedName ?: continue

            if (stmt.isOnDemand || fqName.endsWith(".*")) {
                // Wildcard import (e.g., `import java.util.*;`)
                val pkgName = fqName.removeSuffix(".*")
                val pkgFiles = findFilesInPackage(project, pkgName)
                resultImports.addAll(pkgFiles)
            } else {
                // Single class import (e.g., `import java.util.List;`)
                val resolved = psiFacade.findClass(fqName, GlobalSearchScope.projectScope(project)) ?: continue
                // Results are not de-duplicated; two imported classes from one file add that file
                // twice.
                resultImports.add(resolved.containingFile)
            }
        }

        return resultImports
    }

    /**
     * Locates all files in a Java package using the provided project.
     *
     * @return List of PsiFile containing all files in that package, or an empty list if the package is not found.
     */
    fun findFilesInPackage(project: Project, packageName: String): List<PsiFile> {
        // Use the guessed project directory and the source roots as roots
        val projectRoot = project.guessProjectDir() ?: return emptyList()
        val psiManager = PsiManager.getInstance(project)
        val fileIndex = ProjectFileIndex.getInstance(project)

        // Locate the directory, then find target files in that directory
        val packagePath = packageName.replace('.', '/')
        // "a.b" is looked up as the directory a/b under the guessed project directory and each source root.
        val roots = (listOf(projectRoot) + ProjectRootManager.getInstance(project).contentSourceRoots).distinct()
        val targetDirs = roots.mapNotNull { it.findFileByRelativePath(packagePath) }
        // Only direct children are taken; files in subpackages are not included.
        val files = targetDirs.flatMap { it.children?.toList().orEmpty() }
        val pkgFiles = mutableListOf<PsiFile>()
        for (vf in files) {
            // Filter files by extension (Java and Kotlin)
            when (vf.extension?.lowercase()) {
                "java", "kt" -> if (fileIndex.isInContent(vf)) {
                    // Open the file to explore PSI
                    val pFile = psiManager.findFile(vf)
                    if (pFile != null) {
                        pkgFiles.add(pFile)
                    }
                }
            }
        }

        return pkgFiles
    }
}
