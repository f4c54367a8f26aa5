/*
 * Turns a Python class or function PSI tree into stub source text. Each function is a decorated
 * `def` line with parameters, annotations and defaults, and its body is `...`. A class is its
 * decorators, a header with its bases, the `self.` fields assigned in its own `__init__`, its
 * method stubs, and then its nested classes, rendered recursively four spaces deeper. Both public
 * builders share `appendMethodSignature`, and the renderer keeps no state between calls.
 */
package com.tellavan.python.signature

import com.intellij.psi.util.PsiTreeUtil
import com.jetbrains.python.psi.PyClass
import com.jetbrains.python.psi.PyFunction
import com.jetbrains.python.psi.PyNamedParameter
import com.jetbrains.python.psi.PyReferenceExpression
import com.jetbrains.python.psi.PyTargetExpression

/**
 * Builds readable Python source signatures from a PSI tree.
 *
 * Traversal-level rules:
 * - unless private names are included, private fields, methods and nested classes are filtered out;
 * - dunder methods are preserved;
 * - class-level attributes are not rendered;
 * - instance fields are inferred from `self.<name>` assignments in `__init__`.
 */

class PythonSignatureRenderer {

    /**
     * Builds the source signature for a class.
     */
    fun buildClassSignature(
        pyClass: PyClass,
        includePrivate: Boolean,
        indent: String = "",
    ): String = buildString {
        for (decorator in pyClass.decoratorList?.decorators ?: emptyArray()) {
            append(indent)
            append(decorator.text)
            append("\n")
        }

        append(indent)
        append("class ")
        append(pyClass.name.orEmpty())

        val superClasses = pyClass.superClassExpressionList
        if (superClasses != null) {
            // Each base is copied as its source text, so keyword arguments such as `metaclass=M`
            // appear too, and `class A():` gets no parentheses.
            val baseList = superClasses.arguments.joinToString(", ") { it.text }
            if (baseList.isNotEmpty()) {
                append("(")
                append(baseList)
                append(")")
            }
        }
        append(":\n")

        val innerIndent = indent + "    "

        // Passing false means only this class's own `__init__` is searched and inherited
        // initialisers are ignored, so fields set only by a base class are not listed.
        val initMethod = pyClass.findMethodByName("__init__", false, null)
        if (initMethod != null) {
            val seenFields = LinkedHashSet<String>()
            for (target in PsiTreeUtil.collectElementsOfType(initMethod, PyTargetExpression::class.java)) {
                // Only targets whose qualifier is the plain name `self` count, so for `self.a.b =
                // x` the qualifier's name is "a" and it is skipped.
                val qualifier = target.qualifier as? PyReferenceExpression ?: continue
                if (qualifier.name != "self") continue

                val fieldName = target.name ?: continue
                // The first assignment of a name decides its line, so `self.x = 1` followed by
                // `self.x: int = 2` is rendered without the annotation.
                if (!seenFields.add(fieldName)) continue
                if (!includePrivate && isPrivateName(fieldName)) continue

                append(innerIndent)
                append("self.")
                append(fieldName)
                target.annotationValue?.let {
                    append(": ")
                    append(it)
                }
                append("\n")
            }
        }

        for (method in pyClass.methods) {
            val name = method.name ?: continue
            // Dunder methods are kept even when private names are excluded, so `__init__` stays
            // while `_helper` and `__secret` are dropped.
            if (!includePrivate && isPrivateName(name) && !isDunderMethod(name)) continue
            appendMethodSignature(method, innerIndent)
        }

        for (nestedClass in pyClass.nestedClasses) {
            val name = nestedClass.name ?: continue
            if (!includePrivate && isPrivateName(name)) continue
            // A blank line separates each nested class from the members rendered before it.
            append("\n")
            append(buildClassSignature(nestedClass, includePrivate, innerIndent))
        }
    }

    /**
     * Builds the source signature for a function or method.
     */
    fun buildFunctionSignature(
        function: PyFunction,
        indent: String = "",
    ): String = buildString {
        appendMethodSignature(function, indent)
    }

    private fun StringBuilder.appendMethodSignature(method: PyFunction, indent: String) {
        for (decorator in method.decoratorList?.decorators ?: emptyArray()) {
            append(indent)
            append(decorator.text)
            append("\n")
        }

        append(indent)
        append("def ")
        append(method.name.orEmpty())
        append("(")
        val params = method.parameterList.parameters.joinToString(", ") { param ->
            val namedParam = param as? PyNamedParameter
            val prefix = when {
                // The `**` check comes first, so a parameter reported as a keyword container gets
                // `**` and never `*`.
                namedParam?.isKeywordContainer == true -> "**"
                namedParam?.isPositionalContainer == true -> "*"
                else -> ""
            }
            buildString {
                append(prefix)
                append(param.name.orEmpty())
                namedParam?.annotationValue?.let {
                    append(": ")
                    append(it)
                }
                namedParam?.defaultValue?.text?.let {
                    append(" = ")
                    append(it)
                }
            }
        }
        append(params)
        append(")")
        method.annotationValue?.let {
            append(" -> ")
            append(it)
        }

        append(":\n")
        // The `...` body sits four spaces deeper than the `def`, matching how the class builder
        // indents its members.
        append(indent)
        append("    ...\n")
    }

    /**
     * A leading underscore makes a name private unless it is a dunder name, so `_x` and `__x` are
     * private but `__eq__` is not.
     */
    private fun isPrivateName(name: String): Boolean {
        return name.startsWith("_") && !isDunderMethod(name)
    }

    private fun isDunderMethod(name: String): Boolean {
        return name.startsWith("__") && name.endsWith("__")
    }
}
