/*
 * Used when coverage is unavailable: the handle's close does nothing and configure changes
 * nothing.
 */
package com.syderix.sberai.testgen.api.utils

import com.intellij.openapi.project.Project

class DummyFactory : CoverageConfigUtils.Factory {
    override fun create(project: Project): AutoCloseable {
        return AutoCloseable { }
    }

    override fun configure(project: Project) {
    }
}
