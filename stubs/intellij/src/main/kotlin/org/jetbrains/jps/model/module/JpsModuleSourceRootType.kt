// Stand-in for the IntelliJ Platform: kinds of module source roots.
package org.jetbrains.jps.model.module

abstract class JpsModuleSourceRootType<P> {
    open val isForTests: Boolean get() = false
}
