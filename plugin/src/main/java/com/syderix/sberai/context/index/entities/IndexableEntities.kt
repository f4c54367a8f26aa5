package com.syderix.sberai.context.index.entities

import com.intellij.openapi.util.TextRange
import com.intellij.openapi.vfs.VfsUtilCore
import com.intellij.openapi.vfs.VirtualFile
import com.syderix.sberai.context.index.util.splitIntoTokens

/**
 * Something the embedding index stores under [name]; [representation] is the text that is embedded.
 */
interface IndexableEntity {
    val name: String
    val representation: String
}

/** Names are embedded as words: "OrderService" as "Order Service". */
data class IndexableClassName(override val name: String) : IndexableEntity {
    override val representation: String get() = splitIntoTokens(name)
}

data class IndexableSymbolName(override val name: String) : IndexableEntity {
    override val representation: String get() = splitIntoTokens(name)
}

/** Bodies are embedded as their source text, read when embedded. */
data class IndexableClassBody(override val name: String, val file: VirtualFile, val textRange: TextRange) : IndexableEntity {
    override val representation: String get() = textRange.substring(VfsUtilCore.loadText(file))
}

data class IndexableSymbolBody(override val name: String, val file: VirtualFile, val textRange: TextRange) : IndexableEntity {
    override val representation: String get() = textRange.substring(VfsUtilCore.loadText(file))
}

/** A whole file under its project-relative path: its name as words, then its text. */
data class IndexableFile(override val name: String, val file: VirtualFile) : IndexableEntity {
    override val representation: String get() = splitIntoTokens(file.nameWithoutExtension) + "\n" + VfsUtilCore.loadText(file)
}
