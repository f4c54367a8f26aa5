// Stand-in for the IntelliJ Platform: how a long java command line is shortened.
package com.intellij.execution

enum class ShortenCommandLine { NONE, MANIFEST, CLASSPATH_FILE, ARGS_FILE }

interface ConfigurationWithCommandLineShortener {
    var shortenCommandLine: ShortenCommandLine?
}
