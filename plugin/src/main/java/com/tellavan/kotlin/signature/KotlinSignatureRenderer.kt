/*
 * Renders Kotlin PSI declarations as condensed signature text: class and object headers,
 * constructors, property declarations and function headers, with no bodies or initializers.
 * buildClassSignature walks a class or object in a fixed order: annotations, modifiers, keyword,
 * name, type parameters, primary constructor, supertypes, then members inside braces. It recurses
 * into nested classes with four more spaces of indent. The includePrivate flag flows into every
 * helper, both to skip private declarations through isPrivate and to decide whether "private" is
 * printed. Modifiers are re-emitted in a fixed order by buildModifierText, while types and
 * parameter lists are copied from the PSI source text.
 */
package com.tellavan.kotlin.signature

import com.intellij.psi.PsiElement
import org.jetbrains.kotlin.lexer.KtModifierKeywordToken
import org.jetbrains.kotlin.lexer.KtTokens
import org.jetbrains.kotlin.psi.KtClass
import org.jetbrains.kotlin.psi.KtClassOrObject
import org.jetbrains.kotlin.psi.KtEnumEntry
import org.jetbrains.kotlin.psi.KtModifierList
import org.jetbrains.kotlin.psi.KtModifierListOwner
import org.jetbrains.kotlin.psi.KtNamedFunction
import org.jetbrains.kotlin.psi.KtObjectDeclaration
import org.jetbrains.kotlin.psi.KtPrimaryConstructor
import org.jetbrains.kotlin.psi.KtProperty

class KotlinSignatureRenderer {

    private val significantAnnotations = setOf(
        "Deprecated", "Nullable", "NotNull", "NonNull", "Nonnull",
        "CheckForNull", "JvmStatic", "JvmOverloads", "Throws", "Contract"
    )

    /**
     * Produces the whole class text, ending with the closing brace and no trailing newline; indent
     * is the prefix for this level and grows by four spaces for each nested class.
     */
    fun buildClassSignature(ktClass: KtClassOrObject, includePrivate: Boolean, indent: String = ""): String {
        val sb = StringBuilder()

        // Annotations
        appendAnnotations(sb, ktClass, indent)

        // Modifiers and class keyword
        sb.append(indent)
        ktClass.modifierList?.let { mods ->
            val modText = buildModifierText(mods, includePrivate, excludeClassKeywords = true)
            if (modText.isNotEmpty()) {
                sb.append(modText).append(" ")
            }
        }
        sb.append(classKeyword(ktClass))
        sb.append(ktClass.name ?: "")

        // Type parameters
        ktClass.typeParameterList?.text?.let { sb.append(it) }

        // Primary constructor
        val primaryCtor = ktClass.primaryConstructor
        // When private members are hidden, a private primary constructor is dropped entirely, so
        // the header shows no parameter list.
        if (primaryCtor != null && (includePrivate || !isPrivate(primaryCtor))) {
            appendPrimaryConstructor(sb, primaryCtor, includePrivate)
        }

        // Supertypes
        ktClass.superTypeList?.text?.let { sb.append(" : ").append(it) }

        sb.append(" {\n")

        val innerIndent = "$indent    "

        // Secondary constructors
        for (secondary in ktClass.secondaryConstructors) {
            // Secondary constructors print only the keyword and their parameter list text; their
            // annotations and modifiers are not rendered.
            if (!includePrivate && isPrivate(secondary)) continue
            sb.append(innerIndent).append("constructor")
            secondary.valueParameterList?.text?.let { sb.append(it) }
            sb.append("\n")
        }

        // Separate enum entries from other declarations
        val enumEntries = ktClass.declarations.filterIsInstance<KtEnumEntry>()
        val otherDeclarations = ktClass.declarations.filter { it !is KtEnumEntry }
        // Uses the same privacy filter as the member loop, so hidden private members do not force
        // a semicolon after the enum entries.
        val hasOtherMembers = otherDeclarations.any { includePrivate || !isPrivate(it) }

        // Enum entries
        enumEntries.forEachIndexed { index, entry ->
            sb.append(innerIndent).append(entry.name ?: "")
            val isLast = index == enumEntries.lastIndex
            // For entries A, B followed by a visible fun, this yields "A," then "B;"; with no
            // visible members the last entry has no terminator.
            if (isLast && hasOtherMembers) {
                sb.append(";")
            } else if (!isLast) {
                sb.append(",")
            }
            sb.append("\n")
        }

        // Other declarations (properties, functions, nested classes)
        for (decl in otherDeclarations) {
            if (!includePrivate && isPrivate(decl)) continue

            // Declarations of other kinds, such as initializer blocks, pass through this when
            // without output.
            when (decl) {
                is KtProperty -> {
                    appendProperty(sb, decl, innerIndent, includePrivate)
                }
                is KtNamedFunction -> {
                    appendFunction(sb, decl, innerIndent, includePrivate)
                }
                is KtClassOrObject -> {
                    sb.append("\n")
                    // Nested classes are framed by blank lines and rendered with innerIndent so
                    // their members indent one level deeper.
                    sb.append(buildClassSignature(decl, includePrivate, innerIndent))
                    sb.append("\n")
                }
            }
        }

        sb.append(indent).append("}")
        return sb.toString()
    }

    /**
     * Always keeps private modifiers, and trimEnd drops the trailing newline that appendFunction
     * adds.
     */
    fun buildFunctionSignature(function: KtNamedFunction, indent: String = ""): String {
        val sb = StringBuilder()
        appendFunction(sb, function, indent, includePrivate = true)
        return sb.toString().trimEnd()
    }

    private fun appendPrimaryConstructor(sb: StringBuilder, ctor: KtPrimaryConstructor, includePrivate: Boolean) {
        val params = ctor.valueParameters
        // An empty parameter list renders nothing, so both "class A()" and "class A" come out as
        // "class A".
        if (params.isEmpty()) return

        sb.append("(")
        // Each parameter is built as filtered annotations, modifiers, val or var, name and type;
        // default values are not copied.
        sb.append(params.joinToString(", ") { param ->
            val pb = StringBuilder()
            // Annotations on parameters
            param.modifierList?.annotationEntries
                ?.filter { it.shortName?.asString() in significantAnnotations }
                ?.forEach { pb.append(it.text).append(" ") }

            // Modifiers (open, private, etc.) but NOT annotations — they're handled separately
            param.modifierList?.let { mods ->
                val modText = buildModifierText(mods, true)
                if (modText.isNotEmpty()) {
                    pb.append(modText).append(" ")
                }
            }

            // val/var
            if (param.valOrVarKeyword != null) {
                // Only constructor parameters that declare properties get val or var; plain
                // parameters show just the name and type.
                pb.append(if (param.isMutable) "var " else "val ")
            }

            pb.append(param.name ?: "")

            // Type
            param.typeReference?.text?.let { pb.append(": ").append(it) }

            pb.toString()
        })
        sb.append(")")
    }

    /**
     * Output order follows this list, not the source: "override public suspend" becomes "public
     * override suspend". Modifiers absent from the list never appear. "private" is listed only
     * when includePrivate is true.
     */
    private fun buildModifierText(modList: KtModifierList, includePrivate: Boolean, excludeClassKeywords: Boolean = false): String {
        val allModifiers = mutableListOf<Pair<KtModifierKeywordToken, String>>()

        allModifiers.add(KtTokens.PUBLIC_KEYWORD to "public")
        if (includePrivate) {
            allModifiers.add(KtTokens.PRIVATE_KEYWORD to "private")
        }
        allModifiers.add(KtTokens.PROTECTED_KEYWORD to "protected")
        allModifiers.add(KtTokens.INTERNAL_KEYWORD to "internal")
        allModifiers.add(KtTokens.ABSTRACT_KEYWORD to "abstract")
        allModifiers.add(KtTokens.OPEN_KEYWORD to "open")
        allModifiers.add(KtTokens.FINAL_KEYWORD to "final")
        allModifiers.add(KtTokens.OVERRIDE_KEYWORD to "override")
        if (!excludeClassKeywords) {
            allModifiers.add(KtTokens.DATA_KEYWORD to "data")
            allModifiers.add(KtTokens.SEALED_KEYWORD to "sealed")
        }
        allModifiers.add(KtTokens.CONST_KEYWORD to "const")
        allModifiers.add(KtTokens.SUSPEND_KEYWORD to "suspend")
        allModifiers.add(KtTokens.INLINE_KEYWORD to "inline")
        allModifiers.add(KtTokens.OPERATOR_KEYWORD to "operator")
        allModifiers.add(KtTokens.INFIX_KEYWORD to "infix")
        allModifiers.add(KtTokens.LATEINIT_KEYWORD to "lateinit")

        return allModifiers
            .filter { modList.hasModifier(it.first) }
            .joinToString(" ") { it.second }
    }

    /**
     * Every result ends with a space so the name can be appended directly; interface is tested
     * before enum, data and sealed.
     */
    private fun classKeyword(ktClass: KtClassOrObject): String {
        return when (ktClass) {
            is KtObjectDeclaration -> {
                if (ktClass.isCompanion()) "companion object " else "object "
            }
            is KtClass -> {
                when {
                    ktClass.isInterface() -> "interface "
                    ktClass.isEnum() -> "enum class "
                    ktClass.isData() -> "data class "
                    ktClass.isSealed() -> "sealed class "
                    else -> "class "
                }
            }
            else -> "class "
        }
    }

    /**
     * Writes annotations, modifiers, val or var, name and declared type on one line; an inferred
     * type, the initializer and accessors are not rendered.
     */
    private fun appendProperty(sb: StringBuilder, property: KtProperty, indent: String, includePrivate: Boolean) {
        appendAnnotations(sb, property, indent)
        sb.append(indent)
        property.modifierList?.let { mods ->
            val modText = buildModifierText(mods, includePrivate)
            if (modText.isNotEmpty()) {
                sb.append(modText).append(" ")
            }
        }
        sb.append(if (property.isVar) "var " else "val ")
        sb.append(property.name ?: "")
        property.typeReference?.text?.let { sb.append(": ").append(it) }
        sb.append("\n")
    }

    private fun appendFunction(sb: StringBuilder, function: KtNamedFunction, indent: String, includePrivate: Boolean) {
        appendAnnotations(sb, function, indent)
        sb.append(indent)
        function.modifierList?.let { mods ->
            val modText = buildModifierText(mods, includePrivate)
            if (modText.isNotEmpty()) {
                sb.append(modText).append(" ")
            }
        }
        sb.append("fun ")
        // Type parameters precede the receiver, matching the shape "fun <T> T.name()".
        function.typeParameterList?.text?.let { sb.append(it).append(" ") }
        // Receiver type
        function.receiverTypeReference?.text?.let { sb.append(it).append(".") }
        sb.append(function.name ?: "")
        // The parameter list is copied as source text, so default values and parameter annotations
        // appear exactly as written.
        function.valueParameterList?.text?.let { sb.append(it) }
        // Without an explicit return type, nothing is appended, even when the function returns a
        // value.
        function.typeReference?.text?.let { sb.append(": ").append(it) }
        sb.append("\n")
    }

    private fun appendAnnotations(sb: StringBuilder, element: KtModifierListOwner, indent: String) {
        // Each kept annotation gets its own line at the given indent, above the declaration it
        // belongs to.
        element.modifierList?.annotationEntries
            ?.filter { it.shortName?.asString() in significantAnnotations }
            ?.forEach { sb.append(indent).append(it.text).append("\n") }
    }

    private fun isPrivate(element: PsiElement): Boolean {
        // Elements without a modifier list, and elements that are not modifier-list owners, count
        // as not private and are always shown.
        if (element is KtModifierListOwner) {
            return element.modifierList?.hasModifier(KtTokens.PRIVATE_KEYWORD) == true
        }
        return false
    }
}
