// Stand-in for the IntelliJ Platform: the file type of a name is looked up by its extension.
package com.intellij.openapi.fileTypes

import com.intellij.lang.Language
import com.intellij.openapi.vfs.VirtualFile

open class FileTypeRegistry {
    /** A language file type; its language is the one the platform knows by [languageId], else plain text. */
    private class KnownType(override val name: String, languageId: String, override val defaultExtension: String) :
        LanguageFileType(Language.findLanguageByID(languageId) ?: PlainTextLanguage.INSTANCE)

    /**
     * A fixed table: file types registered by installed plug-ins or set up by the user are not
     * looked up, unlike on the platform.
     */
    private val byExtension: Map<String, FileType> by lazy {
        val map = HashMap<String, FileType>()
        fun add(name: String, lang: String, vararg exts: String) = KnownType(name, lang, exts[0]).let { t -> exts.forEach { map[it] = t } }
        add("JAVA", "JAVA", "java")
        add("Kotlin", "kotlin", "kt", "kts")
        add("Python", "Python", "py", "pyi")
        add("JavaScript", "JavaScript", "js", "jsx", "mjs", "cjs")
        add("TypeScript", "TypeScript", "ts", "tsx")
        add("Go", "go", "go")
        add("C#", "C#", "cs")
        add("ObjectiveC", "ObjectiveC", "c", "cpp", "cc", "h", "hpp")
        add("Rust", "Rust", "rs")
        add("PHP", "PHP", "php")
        add("Ruby", "ruby", "rb")
        add("Scala", "Scala", "scala")
        add("Groovy", "Groovy", "groovy", "gradle")
        add("Swift", "Swift", "swift")
        add("SQL", "SQL", "sql")
        add("Shell Script", "Shell Script", "sh", "bash", "zsh")
        add("Markdown", "Markdown", "md", "markdown")
        add("JSON", "JSON", "json")
        add("YAML", "yaml", "yaml", "yml")
        add("XML", "XML", "xml")
        add("HTML", "HTML", "html", "htm")
        add("CSS", "CSS", "css")
        add("Properties", "Properties", "properties")
        add("TOML", "TOML", "toml")
        map["txt"] = PlainTextFileType.INSTANCE
        map
    }

    fun getFileTypeByExtension(extension: String): FileType = byExtension[extension.lowercase()] ?: UnknownFileType.INSTANCE

    /**
     * Only the extension counts here; the platform also matches whole file names and name
     * patterns.
     */
    fun getFileTypeByFileName(fileName: String): FileType =
        fileName.substringAfterLast('.', "").takeIf { it.isNotEmpty() && it != fileName }?.let(::getFileTypeByExtension) ?: UnknownFileType.INSTANCE

    fun getFileTypeByFile(file: VirtualFile): FileType = file.fileType

    fun findFileTypeByName(name: String): FileType? = byExtension.values.firstOrNull { it.name == name }

    companion object {
        @JvmStatic fun getInstance(): FileTypeRegistry = FileTypeManager.getInstance()
    }
}

open class FileTypeManager : FileTypeRegistry() {
    companion object {
        private val instance = FileTypeManager()
        @JvmStatic fun getInstance(): FileTypeManager = instance
    }
}
