/*
 * Gathers Java code context for an editor and is marked deprecated in favour of ContextManager.
 * One path summarizes up to ten recently stamped open files that share the focused file's
 * extension into FileFacade signatures through SignatureExtractor. The other path runs when the
 * character before the caret is ".". It resolves the qualifier before the dot and walks down the
 * PSI to a TYPE node and its reference. It then collects the field and method names of that class
 * and its parent chain, plus Object's members. Both paths return empty lists for unsupported
 * extensions, and the first also does when the context manager is disabled.
 */
package com.syderix.sberai.service.context.util

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.ReadAction
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import com.intellij.psi.PsiManager
import com.intellij.psi.PsiReference
import com.intellij.psi.impl.file.PsiPackageBase
import com.syderix.sberai.service.context.model.psiFacade.ClassFacade
import com.syderix.sberai.service.context.model.psiFacade.FileFacade
import com.syderix.sberai.service.settings.AppSettingsState

@Deprecated("Use ContextManager instead")
class IndexProvider {

    private val signatureExtractor = SignatureExtractor()

    fun getContextFromOpenedFiles(editor: Editor): List<FileFacade> {
        val focusedFile = FileDocumentManager.getInstance().getFile(editor.document)
            ?: return listOf()
        return if (!AppSettingsState.isContextManagerEnabled || !SUPPORTED_EXTENSIONS.contains(focusedFile.extension)) {
            listOf()
        } else {
            // Sorting by modificationStamp in ascending order and then calling takeLast(10) keeps
            // the highest stamps; with 14 matching open files, the four lowest are dropped. The
            // focused file counts too if it is open.
            FileEditorManager.getInstance(editor.project!!)
                .openFiles
                .filter { it.extension == focusedFile.extension }
                .sortedBy { it.modificationStamp }
                .takeLast(10)
                .mapNotNull { PsiManager.getInstance(editor.project!!).findFile(it) }
                .mapNotNull { signatureExtractor.getSignature(file = it) }
        }
    }

    // Member names of the class referenced right before a "." at the caret
    fun getFiltrationTokens(editor: Editor): List<String> {
        // Returns empty when no application instance exists, before any platform service is looked
        // up.
        if (ApplicationManager.getApplication() == null) {
            return listOf()
        }
        val focusedFile = FileDocumentManager.getInstance().getFile(editor.document)
            ?: return listOf()
        // PSI lookups run inside a read action executed synchronously, so the caller gets the
        // result directly on its own thread.
        val focusedPsiFile = ReadAction
            .nonBlocking<PsiFile?> { PsiManager.getInstance(editor.project!!).findFile(focusedFile) }
            .executeSynchronously()
        // offset - 1 is the character just before the caret; after typing "list." with the caret
        // at 20, the element at 19 must be the "." token.
        val focusedElement = ReadAction
            .nonBlocking<PsiElement?> { focusedPsiFile?.viewProvider?.findElementAt(editor.caretModel.offset - 1) }
            .executeSynchronously()
        return if (focusedElement?.text != "." || !SUPPORTED_EXTENSIONS.contains(focusedFile.extension)) {
            listOf()
        } else {
            // offset - 2 falls on the last character of the qualifier, for example the "t" of
            // "list", whose reference leads to the class to complete.
            focusedPsiFile
                ?.viewProvider
                ?.findReferenceAt(editor.caretModel.offset - 2)
                ?.let { getClassMembers(it) }
                ?: listOf()
        }
    }

    /**
     * Resolves the qualifier to its declaration, finds the TYPE node inside it, then finds the
     * first reference in that type and resolves it to the class; if any step finds nothing, the
     * result is empty.
     */
    private fun getClassMembers(psiReference: PsiReference): List<String> {
        val psiElement = psiReference.resolve() ?: return listOf()
        val classElement = getClassFromDeclaration(psiElement) ?: return listOf()
        val childReference = getChildReference(classElement) ?: return listOf()
        val childElement = childReference.resolve() ?: return listOf()
        var classFacade: ClassFacade? = ClassFacade.fromPsiElement(root = childElement)
        val parentClassFacades: MutableList<ClassFacade?> = mutableListOf(classFacade)
        // Follows getParentClass until it returns null, so members from the whole superclass chain
        // are gathered, starting with the class itself.
        while (classFacade?.getParentClass() != null) {
            classFacade = classFacade.getParentClass()
            parentClassFacades.add(classFacade)
        }
        // Duplicates such as overridden methods collapse through toSet, and Object's method names
        // are always added once a class is resolved, even if it yields no names of its own.
        return parentClassFacades
            .filterNotNull()
            .flatMap { it.getFields() + it.getMethods() }
            .map { it.getName() }
            .filter { it.isNotEmpty() }
            .plus(OBJECT_MEMBERS)
            .toSet()
            .toList()
    }

    // Depth-first search for the first element of type TYPE
    private fun getClassFromDeclaration(psiElement: PsiElement): PsiElement? {
        // The match uses the element type's printed name, and the first match in child order wins.
        return if (psiElement.node?.elementType.toString() == "TYPE") {
            psiElement
        } else {
            getChildrenErrorSafe(psiElement).firstNotNullOfOrNull { getClassFromDeclaration(it) }
        }
    }

    private fun getChildReference(psiElement: PsiElement): PsiReference? {
        // An element's own reference is preferred over its children's, so the outermost
        // referencing element in depth-first order is returned.
        return if (psiElement.reference != null) {
            psiElement.reference
        } else {
            getChildrenErrorSafe(psiElement).firstNotNullOfOrNull { getChildReference(it) }
        }
    }

    private companion object {
        /**
         * Both entry points handle only the "java" extension.
         */
        val SUPPORTED_EXTENSIONS = listOf("java")
        val OBJECT_MEMBERS: List<String> = listOf(
            "getClass",
            "hashCode",
            "equals",
            "clone",
            "toString",
            "notify",
            "notifyAll",
            "wait",
            "finalize"
        )

        fun getChildrenErrorSafe(psiElement: PsiElement): List<PsiElement> {
            // Package elements report no children here, which keeps the recursive searches from
            // descending into package contents.
            return if (psiElement is PsiPackageBase) {
                listOf()
            } else {
                psiElement.children.toList()
            }
        }
    }
}
