/*
 * Lists the names of methods declared directly in top-level Java classes, walking root, then
 * class, then method nodes in the lighter AST after checking read access.
 */
package com.tellavan.context.index

import com.intellij.psi.impl.source.JavaLightTreeUtil
import com.intellij.psi.impl.source.tree.JavaElementType
import com.intellij.util.concurrency.ThreadingAssertions
import com.intellij.util.indexing.FileContent
import com.intellij.util.indexing.PsiDependentFileContent
import com.syderix.sberai.context.index.SymbolNamesProvider
import com.syderix.sberai.context.index.entities.IndexableSymbolName

private const val ANONYMOUS_ID = "<anonymous>"

@Suppress("UnstableApiUsage")
internal class JavaSymbolNamesProvider : SymbolNamesProvider {

    override fun extract(fileContent: FileContent): List<IndexableSymbolName> {
        ThreadingAssertions.assertReadAccess()
        val ast = (fileContent as PsiDependentFileContent).lighterAST
        val root = ast.root

        return ast.getChildren(root).asSequence()
            .filter { it.tokenType == JavaElementType.CLASS }
            .flatMap { ast.getChildren(it) }
            .filter { it.tokenType == JavaElementType.METHOD }
            .mapNotNull { JavaLightTreeUtil.getNameIdentifierText(ast, it) }
            .filter { it != ANONYMOUS_ID }
            .map { IndexableSymbolName(it) }.toList()
    }

}
