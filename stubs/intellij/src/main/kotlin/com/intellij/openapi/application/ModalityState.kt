// Stand-in for the IntelliJ Platform.
package com.intellij.openapi.application

class ModalityState private constructor(private val name: String) {
    override fun toString() = name

    companion object {
        @JvmField val NON_MODAL = ModalityState("NON_MODAL")
        @JvmStatic fun defaultModalityState() = NON_MODAL
        @JvmStatic fun any() = NON_MODAL
        /**
         * Always NON_MODAL here, even with a modal dialog open, unlike IntelliJ.
         */
        @JvmStatic fun current() = NON_MODAL
        @JvmStatic fun nonModal() = NON_MODAL
        @JvmStatic fun stateForComponent(component: java.awt.Component) = NON_MODAL
    }
}
