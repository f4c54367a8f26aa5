// Stand-in for the IntelliJ Platform.
package com.intellij.openapi.actionSystem

import javax.swing.Icon

/**
 * Setters fire no property-change events, unlike the platform.
 */
class Presentation() : Cloneable {
    var text: String? = null
    var description: String? = null
    var icon: Icon? = null
    var isEnabled: Boolean = true
    var isVisible: Boolean = true
    var isEnabledAndVisible: Boolean
        get() = isEnabled && isVisible
        set(value) { isEnabled = value; isVisible = value }

    constructor(text: String?) : this() { this.text = text }

    public override fun clone(): Presentation = super.clone() as Presentation
}
