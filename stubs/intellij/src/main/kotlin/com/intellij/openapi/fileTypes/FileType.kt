// Stand-in for the IntelliJ Platform: file types known by their extension.
package com.intellij.openapi.fileTypes

import com.intellij.lang.Language
import javax.swing.Icon

interface FileType {
    val name: String
    /**
     * The defaults for description, icon and isBinary exist only here; on the platform every file
     * type must supply them.
     */
    val description: String get() = name
    val displayName: String get() = name
    val defaultExtension: String
    val icon: Icon? get() = null
    val isBinary: Boolean get() = false
    val isReadOnly: Boolean get() = false
}

abstract class LanguageFileType(val language: Language) : FileType {
    override val displayName: String get() = language.displayName
}

class PlainTextLanguage private constructor() : Language("TEXT", "Plain text") {
    companion object {
        @JvmField val INSTANCE = PlainTextLanguage()
    }
}

class PlainTextFileType private constructor() : LanguageFileType(PlainTextLanguage.INSTANCE) {
    override val name = "PLAIN_TEXT"
    override val description = "Text"
    override val defaultExtension = "txt"

    companion object {
        @JvmField val INSTANCE = PlainTextFileType()
    }
}

class UnknownFileType private constructor() : FileType {
    override val name = "UNKNOWN"
    override val defaultExtension = ""
    override val isBinary = true

    companion object {
        @JvmField val INSTANCE = UnknownFileType()
    }
}

object FileTypes {
    @JvmField val PLAIN_TEXT: LanguageFileType = PlainTextFileType.INSTANCE
    @JvmField val UNKNOWN: FileType = UnknownFileType.INSTANCE
}
