/*
 * Collects the body of each named method declared directly in a top-level Java class, as a name,
 * the file and a text range. It descends two levels in the lighter AST, from the root to class
 * nodes and then from each class to its method nodes, so methods of nested classes are not
 * included.
 */
package com.tellavan.context.index

import com.intellij.openapi.util.TextRange
import com.intellij.psi.impl.source.JavaLightTreeUtil
import com.intellij.psi.impl.source.tree.JavaElementType
import com.intellij.util.indexing.FileContent
import com.intellij.util.indexing.PsiDependentFileContent
import com.syderix.sberai.context.index.SymbolBodiesProvider
import com.syderix.sberai.context.index.entities.IndexableSymbolBody

private const val ANONYMOUS_ID = "<anonymous>"

@Suppress("UnstableApiUsage")
internal class JavaSymbolBodiesProvider : SymbolBodiesProvider {

    override fun extract(fileContent: FileContent): List<IndexableSymbolBody> {
        val ast = (fileContent as PsiDependentFileContent).lighterAST
        val root = ast.root

        return ast.getChildren(root).asSequence()
            .filter { it.tokenType == JavaElementType.CLASS }
            .flatMap { ast.getChildren(it) }
            .filter { it.tokenType == JavaElementType.METHOD }
            .map { it to TextRange(it.startOffset, it.endOffset) }
            .map { (f, textRange) ->
                JavaLightTreeUtil.getNameIdentifierText(ast, f) to textRange
            }.filter { (name, _) -> name != null && name != ANONYMOUS_ID }
            .map { (name, textRange) ->
                IndexableSymbolBody(name!!, fileContent.file, textRange)
            }.toList()

    }

}
