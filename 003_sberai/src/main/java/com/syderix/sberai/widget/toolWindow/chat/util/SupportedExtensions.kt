/*
 * Holds one shared list of file-type names that chat code can match files against. Entries are
 * bare lowercase extensions with no leading dot, except "Makefile" and "Dockerfile", which are
 * whole file names. A List.contains lookup is case-sensitive, so "PY" or ".py" would not match.
 */
package com.syderix.sberai.widget.toolWindow.chat.util

object SupportedExtensions {
    val codeFileExtensions = listOf(
        "py", "java", "cpp", "hpp", "cs", "go", "rb", "php", "swift", "kt", "kts", "ts",
        "rs", "scala", "hs", "ex", "erl", "m", "mm", "pl", "r", "m", "sql", "js", "sh", "asm", "s", "cbl", "cpy", "f90", "for",
        "lisp", "cl", "pro", "plg", "lua", "jl", "dart", "clj", "groovy", "fs", "ml", "mli", "ss", "scm",
        "vhd", "sv", "v", "sol", "ps1", "vb", "ipynb", "yaml", "yml", "json", "xml", "toml", "ini", "Makefile",
        "Dockerfile", "gradle", "conf", "tf", "pug", "sass", "scss", "less", "styl", "hbs", "mustache", "vue", "jsx", "tsx",
        "adb", "ads", "bash", "c", "h", "pas", "pp", "dfm", "forth", "idl", "m", "st", "mod", "ps", "rexx", "rex", "tcl",
        "vala", "wasm", "y", "yy", "l", "ll", "qml", "awk", "feature", "graphql", "gql", "proto", "bas", "zig",
        "factor", "jinja", "jinja2", "pu", "plantuml", "ac", "am", "cabal",
        "txt", "html", "css", "tex", "md", "properties"
    )
}
