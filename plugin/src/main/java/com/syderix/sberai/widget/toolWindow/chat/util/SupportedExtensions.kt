/*
 * Holds three lazily built sets of file extensions: source and config formats, images and sounds.
 * Each set is built on first access and then reused. Lookups compare strings exactly, so case
 * matters, and entries carry no leading dot.
 */
package com.syderix.sberai.widget.toolWindow.chat.util

object SupportedExtensions {
    /**
     * Besides extensions, this set holds the whole file names "Makefile" and "Dockerfile", so a
     * bare file name with no extension can match too.
     */
    val ALL: Set<String> by lazy {
        setOf(
            // Текстовые языки
            "py", "java", "cpp", "hpp", "cs", "go", "rb", "php", "swift", "kt", "kts",
            "ts", "rs", "scala", "hs", "ex", "erl", "m", "mm", "pl", "r", "sql",
            "js", "sh", "asm", "s", "cbl", "cpy", "f90", "for", "lisp", "cl",
            "pro", "plg", "lua", "jl", "dart", "clj", "groovy", "fs", "ml", "mli",
            "ss", "scm", "vhd", "sv", "v", "sol", "ps1", "vb",
            // Дополнительные текстовые языки / конфиги / разметка
            "ipynb", "yaml", "yml", "json", "xml", "toml", "ini", "Makefile", "Dockerfile", "gradle",
            "conf", "tf", "pug", "sass", "scss", "less", "styl", "hbs", "mustache",
            "vue", "jsx", "tsx", "adb", "ads", "bash", "c", "h", "pas", "pp",
            "dfm", "forth", "idl", "st", "mod", "ps", "rexx", "rex", "tcl", "vala",
            "wasm", "y", "yy", "l", "ll", "qml", "awk", "feature", "graphql", "gql",
            "proto", "bas", "zig", "factor", "jinja", "jinja2", "pu", "plantuml", "ac", "am", "cabal",
            // Текстовые документы и логи
            "txt", "html", "css", "tex", "md", "properties", "log"
        )
    }

    /**
     * A query such as "PNG" or ".png" misses, because entries are lower-case and have no dot.
     */
    val IMAGES: Set<String> by lazy {
        setOf("png", "jpg", "jpeg", "gif", "webp", "bmp")
    }

    val SOUNDS: Set<String> by lazy {
        setOf("wav", "mid", "aif")
    }
}
