// Stand-in for the IntelliJ Platform: the host presents itself as a stand-in IDE; system properties
// `standin.ide.name` and `standin.ide.version` override the defaults.
package com.intellij.openapi.application

import com.intellij.openapi.util.BuildNumber

class ApplicationInfo private constructor() {
    val versionName: String get() = System.getProperty("standin.ide.name", "IntelliJ IDEA")
    val fullVersion: String get() = System.getProperty("standin.ide.version", "2024.3")
    val majorVersion: String get() = fullVersion.substringBefore('.')
    val minorVersion: String get() = fullVersion.substringAfter('.', "0")
    /**
     * A standin.ide.build value that cannot be parsed falls back to a fixed build here instead of
     * failing; IntelliJ takes its build from the installed product.
     */
    val build: BuildNumber get() = BuildNumber.fromString(System.getProperty("standin.ide.build", "IC-243.1")) ?: BuildNumber("IC", 243, 1)
    val fullApplicationName: String get() = "$versionName $fullVersion"
    val apiVersion: String get() = build.asStringWithoutProductCode()

    companion object {
        private val instance = ApplicationInfo()
        @JvmStatic fun getInstance(): ApplicationInfo = instance
    }
}

class ApplicationNamesInfo private constructor() {
    val productName: String get() = ApplicationInfo.getInstance().versionName
    val fullProductName: String get() = productName
    val fullProductNameWithEdition: String get() = "$productName (Stand-in Edition)"
    val editionName: String? get() = "Stand-in Edition"

    companion object {
        private val instance = ApplicationNamesInfo()
        @JvmStatic fun getInstance(): ApplicationNamesInfo = instance
    }
}
