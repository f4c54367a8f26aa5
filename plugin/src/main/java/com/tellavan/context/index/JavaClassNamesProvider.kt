/*
 * Lists the names of top-level Java classes by scanning the root's direct children in the lighter
 * AST and dropping unnamed and anonymous entries, keeping no text ranges.
 */
package com.tellavan.context.index

import com.intellij.psi.impl.source.JavaLightTreeUtil
import com.intellij.psi.impl.source.tree.JavaElementType
import com.intellij.util.concurrency.ThreadingAssertions
import com.intellij.util.indexing.FileContent
import com.intellij.util.indexing.PsiDependentFileContent
import com.syderix.sberai.context.index.ClassNamesProvider
import com.syderix.sberai.context.index.entities.IndexableClassName

private const val ANONYMOUS_ID = "<anonymous>"

@Suppress("UnstableApiUsage")
internal class JavaClassNamesProvider : ClassNamesProvider {

    override fun extract(fileContent: FileContent): List<IndexableClassName> {
        // Throws unless the caller currently holds read access.
        ThreadingAssertions.assertReadAccess()
        val ast = (fileContent as PsiDependentFileContent).lighterAST
        val root = ast.root

        return ast.getChildren(root).asSequence().filter {
            it.tokenType == JavaElementType.CLASS
        }.mapNotNull { JavaLightTreeUtil.getNameIdentifierText(ast, it) }.filter { it != ANONYMOUS_ID }.map {
            IndexableClassName(it)
        }.toList()

    }

}
