/*
 * Turns Python PSI files into text summaries and lists of the files they import.
 * extractPythonDeclarations returns a short file's whole text, or for longer files a skeleton of
 * public function signatures and class headers. getPythonImports walks plain imports and then
 * from-imports. Each import is resolved either by mapping its dotted name to a project directory
 * or by resolving the import reference itself. Nothing is kept between calls apart from the
 * logger, and a non-PyFile input yields an empty string or an empty list.
 */
package com.tellavan.python.snippets

import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import com.intellij.openapi.roots.ProjectFileIndex
import com.intellij.psi.PsiFile
import com.intellij.psi.PsiManager
import com.intellij.psi.util.PsiTreeUtil
import com.jetbrains.python.psi.PyClass
import com.jetbrains.python.psi.PyFile
import com.jetbrains.python.psi.PyFunction
import com.jetbrains.python.psi.PyImportStatement
import com.jetbrains.python.psi.PyImportStatementBase

internal object PythonPsiHelper {
    private val logger = Logger.getInstance(PythonPsiHelper::class.java)

    fun isPythonFile(psiFile: PsiFile): Boolean {
        val isPyFile = psiFile is PyFile
        logger.info("Check psiFile: ${psiFile.originalFile.virtualFile} is PyFile=${isPyFile}")
        return isPyFile
    }

    fun extractPythonDeclarations(psiFile: PsiFile, maxLinesCount: Int): String {
        if (psiFile !is PyFile) {
            return "";
        }

        logger.debug("Extracting from psiFile: ${psiFile.originalFile.virtualFile}")

        // lines() counts the piece after a trailing newline, so "a\nb\n" counts as 3 lines.
        // Because the test is strict, a file with exactly maxLinesCount lines is summarised rather
        // than returned whole.
        val psiLines = psiFile.text.lines().size
        if (psiLines < maxLinesCount) {
            return psiFile.text.trim()
        }

        // This collects every PyFunction in the tree, methods and nested functions included, and
        // they are written flat, all before any class.
        val allFunctions = PsiTreeUtil.collectElementsOfType(psiFile, PyFunction::class.java)
        logger.debug("Extracting allFunctions: $allFunctions: ${allFunctions.stream().forEach { it.name }}")

        val allClasses = PsiTreeUtil.collectElementsOfType(psiFile, PyClass::class.java)
        logger.debug("Extracting allClasses: $allClasses: ${allClasses.stream().forEach { it.name }}")

        return buildString {
            append("# Public declarations from Python file").append('\n')
            allFunctions.forEach { func ->
                logger.debug("Extracting Function: ${func.name}: ${func.text}")
                // Comparing with false skips both underscore-prefixed names and null names,
                // because null?.startsWith gives null, which is not false.
                if (func.name?.startsWith("_") == false) {
                    // Only parameter names are kept, with defaults and annotations dropped: def
                    // load(path, mode="r") becomes "def load(path, mode):", and an unnamed
                    // parameter is written as "arg".
                    val params = func.parameterList.parameters.joinToString(", ") { it.name ?: "arg" }
                    append("def ${func.name}($params):").append('\n')
                }
            }
            allClasses.forEach { cls ->
                logger.debug("Extracting Class: ${cls.name}: ${cls.text}")
                if (cls.name?.startsWith("_") == false) {
                    append("class ${cls.name}:").append('\n')
                }
            }
        }
    }

    /**
     * The list keeps plain-import results before from-import results and is not de-duplicated, so
     * a file reached twice appears twice.
     */
    fun getPythonImports(psiFile: PsiFile, project: Project): List<PsiFile> {
        if (psiFile !is PyFile) {
            return emptyList();
        }

        val importedFiles = mutableListOf<PsiFile>()
        logger.debug("Get PythonImports from psiFile: ${psiFile.originalFile.virtualFile}")
        psiFile.importTargets.forEach { importStatements ->
            logger.debug("Import importStatements: ${importStatements}")
            if (importStatements is PyImportStatement) {
                (importStatements as? PyImportStatementBase)?.importElements?.forEach { importElements ->
                    importElements.importedQName?.let {
                        val qName = it.toString()
                        val importedFilesByQuery = findPythonModuleFiles(project, qName)
                        logger.debug("Import PyImportStatement qName: ${qName}, resolvedFiles: ${importedFilesByQuery}")
                        importedFiles.addAll(importedFilesByQuery)
                    }
                }
            } else {
                (importStatements.name ?: importStatements.importedQName?.toString())?.let { qName ->
                    val importedFilesByQuery = findPythonModuleFiles(project, qName)
                    logger.debug("Import PyImportElement qName: ${qName}, resolvedFiles: ${importedFilesByQuery}")
                    importedFiles.addAll(importedFilesByQuery)

                    // Reference resolution is only a fallback, used when the directory lookup
                    // found nothing. A target that resolves to anything other than a PyFile, such
                    // as a package directory, is dropped.
                    importStatements.importReferenceExpression?.reference?.resolve()
                        ?.let { pyImportElement ->
                            if (pyImportElement is PyFile && importedFilesByQuery.isEmpty()) {
                                logger.debug("Import PyImportElement by pyFileReference: ${pyImportElement}")
                                importedFiles.add(pyImportElement.originalFile)
                            }
                        }
                }
            }
        }
        psiFile.fromImports.forEach { fromImportStatements ->
            logger.debug("From Import fromImportStatements: ${fromImportStatements}")
            // From-imports never use the directory lookup. Only a source that resolves to a single
            // PyFile is added, so "from pkg import x", where pkg resolves to a directory, adds
            // nothing.
            fromImportStatements.importSource?.reference?.resolve()
                ?.let { pyFromImportStatement ->
                    if (pyFromImportStatement is PyFile) {
                        logger.debug("From Import PyFromImportStatement by pyFileReference: ${pyFromImportStatement}")
                        importedFiles.add(pyFromImportStatement.originalFile)
                    }
                }
        }
        return importedFiles
    }

    private fun findPythonModuleFiles(project: Project, qName: String): List<PsiFile> {
        val baseDir = project.baseDir ?: return emptyList()
        val psiManager = PsiManager.getInstance(project)
        val fileIndex = ProjectFileIndex.getInstance(project)

        // For example, "pkg.sub" becomes "pkg/sub" relative to the project base directory. A
        // module name like "pkg.mod" looks for a directory "pkg/mod", not "pkg/mod.py", so it
        // finds nothing here.
        val path = qName.replace('.', '/')
        val pkgDir = baseDir.findFileByRelativePath(path) ?: return emptyList()

        // The scan covers direct children only, without recursing. It keeps files whose extension
        // is "py" in any case and that lie in project content.
        return pkgDir.children?.mapNotNull { file ->
            if (file.extension?.lowercase() == "py" && fileIndex.isInContent(file)) {
                return@mapNotNull psiManager.findFile(file)?.also {
                    logger.debug("FindPythonModuleFiles ${file}: ${it.originalFile}")
                }
            }
            null
        } ?: emptyList()
    }
}
