// Stand-in for the IntelliJ Platform: languages known by id; a file's language follows its file type.
package com.intellij.lang

import com.intellij.openapi.fileTypes.PlainTextLanguage
import java.util.concurrent.ConcurrentHashMap

open class Language protected constructor(val id: String, val displayName: String) {
    protected constructor(id: String) : this(id, id)

    /**
     * A second language with the same id is silently not registered, where the platform throws on
     * duplicates.
     */
    init { registered.putIfAbsent(id, this) }

    override fun toString() = "Language: $id"

    companion object {
        private val registered = ConcurrentHashMap<String, Language>()

        init {
            listOf("JAVA" to "Java", "kotlin" to "Kotlin", "Python" to "Python", "JavaScript" to "JavaScript",
                "TypeScript" to "TypeScript", "go" to "Go", "C#" to "C#", "ObjectiveC" to "C/C++", "Rust" to "Rust",
                "PHP" to "PHP", "ruby" to "Ruby", "Scala" to "Scala", "Groovy" to "Groovy", "Swift" to "Swift",
                "SQL" to "SQL", "Shell Script" to "Shell Script", "Markdown" to "Markdown", "JSON" to "JSON",
                "yaml" to "YAML", "XML" to "XML", "HTML" to "HTML", "CSS" to "CSS", "Properties" to "Properties",
                "TOML" to "TOML").forEach { (id, name) -> Language(id, name) }
        }

        @JvmStatic
        fun findLanguageByID(id: String?): Language? = id?.let { registered[it] ?: if (it == "TEXT") PlainTextLanguage.INSTANCE else null }
    }
}
