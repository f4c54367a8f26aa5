/*
 * Turns a parsed Java file into one class-body entry for each named top-level class, pairing the
 * class name with the file and the text range it spans. It walks the lighter AST rather than full
 * PSI and looks only at direct children of the root, so nested and local classes are not reported.
 */
package com.tellavan.context.index

import com.intellij.openapi.util.TextRange
import com.intellij.psi.impl.source.JavaLightTreeUtil
import com.intellij.psi.impl.source.tree.JavaElementType
import com.intellij.util.indexing.FileContent
import com.intellij.util.indexing.PsiDependentFileContent
import com.syderix.sberai.context.index.ClassBodiesProvider
import com.syderix.sberai.context.index.entities.IndexableClassBody

private const val ANONYMOUS_ID = "<anonymous>"

@Suppress("UnstableApiUsage")
internal class JavaClassBodiesProvider : ClassBodiesProvider {

    override fun extract(fileContent: FileContent): List<IndexableClassBody> {
        // The cast throws ClassCastException when the content is not PSI-dependent.
        val ast = (fileContent as PsiDependentFileContent).lighterAST
        val root = ast.root

        return ast.getChildren(root).asSequence().filter { it.tokenType == JavaElementType.CLASS }
            .map { it to TextRange(it.startOffset, it.endOffset) }.map { (lightClass, textRange) ->
                JavaLightTreeUtil.getNameIdentifierText(ast, lightClass) to textRange
            }.filter { (name, _) -> name != null && name != ANONYMOUS_ID }
            .map { (name, textRange) ->
                IndexableClassBody(name!!, fileContent.file, textRange)
            }.toList()

    }

}
