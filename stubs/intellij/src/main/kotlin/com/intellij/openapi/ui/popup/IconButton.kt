// Stand-in for the IntelliJ Platform: an icon with a tooltip; it paints as its regular icon.
package com.intellij.openapi.ui.popup

import javax.swing.Icon

open class IconButton(val tooltip: String?, val regular: Icon, val hovered: Icon? = null, val inactive: Icon? = null) : Icon by regular
