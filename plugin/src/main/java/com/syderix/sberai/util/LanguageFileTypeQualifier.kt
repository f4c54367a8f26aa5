/*
 * Picks an IntelliJ FileType for a snippet of code, either from a declared language name or, when
 * none is given, by counting language-specific keywords in the code itself.
 * fileTypeByLanguageOrCode is the entry point: a non-empty language goes through
 * fileTypeByLanguage, which turns a few full names into extensions before asking FileTypeRegistry.
 * Otherwise fileTypeByCode splits the lowercased code into words, tallies them against each
 * extension's keyword set and returns the extension with the highest tally for a second registry
 * lookup. Whenever the registry answers UnknownFileType, the lazily built FALLBACK_FILE_TYPE is
 * returned instead. All state is immutable maps and lazy values computed once, so the public
 * methods need no call order.
 */
package com.syderix.sberai.util

import com.intellij.ide.highlighter.custom.SyntaxTable
import com.intellij.openapi.fileTypes.FileType
import com.intellij.openapi.fileTypes.FileTypeRegistry
import com.intellij.openapi.fileTypes.UnknownFileType
import com.intellij.openapi.fileTypes.impl.AbstractFileType
import java.util.Locale

/**
 * Singleton, so the lazy word-length bounds and the fallback file type are each built at most once
 * and shared by every caller.
 */
object LanguageFileTypeQualifier {
    @Suppress("SpellCheckingInspection")
    private val extensionKeywords: Map<String, Set<String>> =
        mapOf(
            "java" to
                setOf(
                    "implements",
                    "public",
                    "extends",
                    "protected",
                    "void",
                    "new",
                    "interface",
                    // java keywords, excluding for/while
                    "super",
                    "this",
                    "case",
                    "default",
                    "try",
                    "catch",
                ),
            "py" to
                setOf(
                    "def",
                    "pass",
                    "global",
                    "lambda",
                    "nonlocal",
                    "in",
                    "elif",
                    "assert",
                    "raise",
                    "as",
                    // python keywords
                    "class",
                    "try",
                    "except",
                    "del",
                ),
            "js" to
                setOf(
                    "function",
                    "typeof",
                    "instanceof",
                    "undefined",
                    "with",
                    "delete",
                    "console",
                    "debugger",
                    "yield",
                ),
            "cc" to
                setOf(
                    // c++ keywords
                    "union",
                    "sizeof",
                    "inline",
                    "volatile",
                    "template",
                    "typename",
                    "decltype",
                    "continue",
                    "goto",
                ),
            "h" to
                setOf(
                    "import",
                    "interface",
                    // objective-c keywords
                    "implementation",
                    "method",
                    "property",
                    "synthesize",
                    "assign",
                    "copy",
                    "retain",
                    "weak",
                    "readonly",
                    "readwrite",
                ),
            "m" to
                setOf(
                    "import",
                    "interface",
                    // objective-c keywords
                    "implementation",
                    "method",
                    "property",
                    "synthesize",
                    "assign",
                    "copy",
                    "retain",
                    "weak",
                    "readonly",
                    "readwrite",
                ),
            "cs" to
                setOf(
                    // c# keywords, that are not in other sets
                    "namespace",
                    "abstract",
                    "base",
                    "operator",
                    "checked",
                    "unchecked",
                    "params",
                    "event",
                    "fixed",
                    "unsafe",
                ),
            "go" to
                setOf(
                    "select",
                    "fallthrough",
                    "len",
                    "cap",
                    "make",
                    "close",
                    "iota",
                    "panic",
                    "recover",
                    "range",
                    "rune",
                    "func",
                    // a few familiar golang specific expressions
                    "main()",
                    "fmt",
                ),
            "kt" to
                setOf(
                    // kotlin keywords; for, when, while and if are not included here
                    "object",
                    "val",
                    "fun",
                    "companion",
                    "by",
                    "internal",
                    "reified",
                    "tailrec",
                    "continue",
                    "with",
                    "typealias",
                    "where",
                ),
            "sql" to
                setOf(
                    "select",
                    "from",
                    "join",
                    "on",
                    "where",
                    "group",
                    "order",
                    "insert",
                    "update",
                    "delete",
                ),
            "sc" to
                setOf(
                    "var",
                    "def",
                    "class",
                    "trait",
                    "object",
                    "extends",
                    "with",
                    "override",
                    "implicit",
                    "case",
                ),
            "swift" to
                setOf(
                    "typealias",
                    "didset",
                    "willset",
                    "subscript",
                    "let",
                    "lazy",
                    "guard",
                    "defer",
                    "unowned",
                    "weak",
                ),
        )

    /**
     * Shortest keyword over all sets, which is 2 here ("in", "as", "on", "by"); words outside this
     * range can never match, so fileTypeByCode drops them before counting.
     */
    private val minWordLength by lazy {
        extensionKeywords.values
            .minOf { words -> words.minOf { it.length } }
    }

    /**
     * Longest keyword over all sets, 14 here ("implementation"); recomputed only if the object is
     * reloaded, so adding a longer keyword needs no other change.
     */
    private val maxWordLength by lazy {
        extensionKeywords.values
            .maxOf { words -> words.maxOf { it.length } }
    }

    /**
     * Lowercases with the default locale and maps four full language names to extensions, passing
     * anything else through lowercased, e.g. "Python" becomes "py" and "Java" becomes "java". "md"
     * has no entry in extensionKeywords; the result is used only for the registry lookup.
     */
    private fun fileTypeByLanguageKeyword(language: String): String {
        val normalizedLanguage =
            when (language.lowercase(Locale.getDefault())) {
                "python" -> "py"
                "kotlin" -> "kt"
                "csharp" -> "cs"
                "markdown" -> "md"
                else -> language.lowercase(Locale.getDefault())
            }
        return normalizedLanguage
    }

    /**
     * Quick qualification of file extension by counting the language keywords found in the code.
     *
     * @return the extension with the most keyword occurrences, or "Unknown"
     */
    fun fileTypeByCode(code: String?): String {
        // Holds only extensions whose tally is positive, so code with no keyword hits leaves it
        // empty.
        val extensionOccurrences = mutableMapOf<String, Int>()
        // A null code short-circuits the whole safe-call chain and ends in "Unknown". Splitting on
        // runs of non-word characters turns "fmt.Println(x)" into "fmt", "println" and "x"; the
        // length filter then drops "x" and any empty piece from a leading delimiter, and eachCount
        // builds a word-to-count map.
        code?.lowercase(Locale.getDefault())?.split(Regex("\\W+"))?.filter { word ->
            word.length in minWordLength..maxWordLength
        }?.groupingBy { it }?.eachCount()?.let { codeWordOccurrences ->
            extensionKeywords.forEach { (extension, extensionKeywords) ->
                var keywordOccurrences = 0
                // iterate over the smaller of the two collections
                if (extensionKeywords.size < codeWordOccurrences.size) {
                    // Each keyword is looked up once, and a keyword absent from the code adds 0.
                    extensionKeywords.forEach { keywordOccurrences += codeWordOccurrences[it] ?: 0 }
                } else {
                    codeWordOccurrences.forEach { (codeWord, occurrences) ->
                        if (extensionKeywords.contains(codeWord)) {
                            // The full count is added, so a keyword repeated ten times weighs ten.
                            keywordOccurrences += occurrences
                        }
                    }
                }
                // Zero tallies are skipped, which keeps "Unknown" as the result for code without
                // any known keyword.
                if (keywordOccurrences > 0) {
                    extensionOccurrences[extension] = keywordOccurrences
                }
            }
        }
        // mutableMapOf keeps insertion order, which follows extensionKeywords, and maxByOrNull
        // returns the first entry with the highest value, so ties go to the earlier extension.
        return extensionOccurrences.entries.maxByOrNull { it.value }?.key ?: "Unknown"
    }

    /**
     * @return file type registered for the given language name, or [FALLBACK_FILE_TYPE]
     */
    fun fileTypeByLanguage(language: String?): FileType {
        // Called on every invocation, so the registry is resolved at the time of the call.
        val instance = FileTypeRegistry.getInstance()
        // A null language becomes the empty string before normalization.
        val languageExtension = fileTypeByLanguageKeyword(language.orEmpty())
        // An UnknownFileType answer is turned into null by takeIf, so the elvis operator
        // substitutes the fallback type.
        return instance.getFileTypeByExtension(languageExtension)
            .takeIf { it != UnknownFileType.INSTANCE } ?: FALLBACK_FILE_TYPE
    }

    /**
     * A declared language always wins over detection from the code, even if the code clearly
     * belongs to another language.
     */
    fun fileTypeByLanguageOrCode(
        code: String?,
        language: String?,
    ): FileType {
        if (!language.isNullOrEmpty()) {
            return fileTypeByLanguage(language)
        }

        // Reached only when the language is null or empty and there is no code, so the result is
        // whatever fileTypeByLanguage gives for that missing language.
        if (code.isNullOrEmpty()) {
            return fileTypeByLanguage(language)
        }

        // A failed detection yields the string "Unknown", which is looked up like any extension;
        // if the registry has no type for it, the fallback below is used.
        val extension = fileTypeByCode(code)
        val fileType =
            FileTypeRegistry.getInstance().getFileTypeByExtension(extension)
                .takeIf { it != UnknownFileType.INSTANCE }
        if (fileType != null) {
            return fileType
        }

        // Same fallback as fileTypeByLanguage, so both paths highlight undetected code alike.
        return FALLBACK_FILE_TYPE
    }

    /**
     * Unlike extensionKeywords, entries keep mixed case and punctuation ("False", "as?", "->")
     * because they feed the highlighter rather than the lowercase word counter.
     */
    private val abstractFileTypeKeywords =
        listOf(
            // @formatter:off
            // java keywords
            "abstract", "assert", "boolean", "break", "byte", "case", "catch", "char", "class",
            "const", "continue", "default", "do", "double", "else", "enum", "extends", "final",
            "finally", "float", "for", "goto", "if", "implements", "import", "instanceof", "int",
            "interface", "long", "native", "new", "null", "package", "private", "protected",
            "public", "return", "short", "static", "strictfp", "super", "switch", "synchronized",
            "this", "throw", "throws", "transient", "try", "void", "volatile", "while",

            // kotlin keywords
            "actual", "annotation", "as", "as?", "by", "companion", "crossinline", "data", "delegate",
            "dynamic", "expect", "external", "false", "fun", "get", "in", "infix", "inline", "inner",
            "internal", "is", "lateinit", "noinline", "object", "open", "operator", "out", "override",
            "reified", "sealed", "set", "tailrec", "true", "typealias",

            // go keywords
            "chan", "defer", "fallthrough", "func", "go", "map", "range", "select", "struct", "type", "var",

            // python keywords
            "False", "None", "True", "and", "async", "await", "def", "del", "elif", "except", "from",
            "global", "lambda", "nonlocal", "not", "or", "pass", "raise", "with", "yield",

            // javascript keywords
            "debugger", "delete", "export", "function", "typeof",

            // ruby keywords
            "ENCODING", "END", "FILE", "BEGIN", "END", "alias", "begin", "defined?", "elsif", "end", "ensure",
            "module", "next", "nil", "redo", "rescue", "retry", "self", "then", "undef", "unless", "until", "when",

            // php keywords
            "__halt_compiler", "array", "callable", "clone", "declare", "die", "echo", "elseif", "empty",
            "enddeclare", "endfor", "endforeach", "endif", "endswitch", "endwhile", "eval", "exit", "foreach",
            "include", "include_once", "insteadof", "isset", "list", "namespace", "print", "require", "require_once",
            "trait", "unset", "use", "xor",

            // c++ keywords
            "alignas", "alignof", "and_eq", "asm", "atomic_bool", "atomic_char", "atomic_char16_t", "atomic_char32_t",
            "atomic_compare_exchange_strong", "atomic_compare_exchange_weak", "atomic_fetch_add", "atomic_fetch_and",
            "atomic_fetch_or", "atomic_flag", "atomic_int", "atomic_int_fast16_t", "atomic_int_fast32_t",
            "atomic_int_fast64_t", "atomic_int_fast8_t", "atomic_int_least16_t", "atomic_int_least32_t",
            "atomic_int_least64_t", "atomic_int_least8_t", "atomic_llong", "atomic_long", "atomic_schar",
            "atomic_short", "atomic_size_t", "atomic_uint", "atomic_uint_fast16_t", "atomic_uint_fast32_t",
            "atomic_uint_fast64_t", "atomic_uint_fast8_t", "atomic_ulong", "atomic_ushort", "atomic_wchar_t",
            "auto", "bitand", "bitor", "bool", "char16_t", "char32_t", "compl", "concept", "constexpr",
            "const_cast", "decltype", "dynamic_cast", "explicit", "extern", "friend", "mutable", "noexcept",
            "not_eq", "nullptr", "or_eq", "register", "reinterpret_cast", "requires", "signed", "sizeof",
            "static_assert", "static_cast", "template", "thread_local", "typedef", "typeid", "typename", "union",
            "unsigned", "using", "virtual", "wchar_t", "xor_eq",

            // plain C keywords
            "complex", "imaginary", "restrict", "_Bool", "_Complex", "_Imaginary",

            // c# keywords
            "base", "checked", "decimal", "event", "fixed", "implicit", "lock", "params", "readonly",
            "ref", "sbyte", "stackalloc", "string", "uint", "ulong", "unchecked", "unsafe", "ushort",

            // swift keywords
            "let", "->"
            // @formatter:on
        )

    /**
     * Custom FileType that takes all mainstream language keywords assuming that file language is not known
     */
    val FALLBACK_FILE_TYPE: FileType by lazy {
        // Built on first access and then reused, so every caller receives the same FileType
        // instance.
        val syntaxTable = SyntaxTable()
        with(syntaxTable) {
            // The same list goes into all four keyword groups of the syntax table.
            keywords1.addAll(abstractFileTypeKeywords)
            keywords2.addAll(abstractFileTypeKeywords)
            keywords3.addAll(abstractFileTypeKeywords)
            keywords4.addAll(abstractFileTypeKeywords)
            // C-style line and block comment markers and the 0x hex prefix apply to all code shown
            // with this type, whatever its real language.
            lineComment = "//"
            startComment = "/*"
            endComment = "*/"
            hexPrefix = "0x"
        }
        // Wraps the table in a file type that is not registered under any extension; it is reached
        // only through this object's methods.
        AbstractFileType(syntaxTable)
    }
}
