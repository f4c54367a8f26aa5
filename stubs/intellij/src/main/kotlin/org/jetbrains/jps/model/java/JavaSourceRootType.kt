// Stand-in for the IntelliJ Platform: Java source and test source roots.
package org.jetbrains.jps.model.java

import org.jetbrains.jps.model.module.JpsModuleSourceRootType

class JavaSourceRootType private constructor(override val isForTests: Boolean) : JpsModuleSourceRootType<Any>() {
    companion object {
        @JvmField val SOURCE = JavaSourceRootType(false)
        @JvmField val TEST_SOURCE = JavaSourceRootType(true)
    }
}
