// Stand-in for the IntelliJ Platform: a path a VCS knows of, whether or not the file exists.
package com.intellij.openapi.vcs

interface FilePath {
    val path: String
}
