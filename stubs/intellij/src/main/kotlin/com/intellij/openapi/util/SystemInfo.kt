// Stand-in for the IntelliJ Platform.
package com.intellij.openapi.util

object SystemInfo {
    @JvmField val OS_NAME: String = System.getProperty("os.name")
    @JvmField val OS_VERSION: String = System.getProperty("os.version").lowercase()
    @JvmField val OS_ARCH: String = System.getProperty("os.arch")
    @JvmField val isWindows: Boolean = OS_NAME.startsWith("Windows", ignoreCase = true)
    @JvmField val isMac: Boolean = OS_NAME.startsWith("Mac", ignoreCase = true)
    @JvmField val isLinux: Boolean = OS_NAME.startsWith("Linux", ignoreCase = true)
    @JvmField val isUnix: Boolean = !isWindows
    @JvmStatic fun getOsNameAndVersion(): String = "$OS_NAME $OS_VERSION"
}
