// Stand-in for the IntelliJ Platform: describes a build shown in the Build tool window.
package com.intellij.build

import com.intellij.util.ThreeState

interface BuildDescriptor

class DefaultBuildDescriptor : BuildDescriptor {
    var navigateToError: ThreeState = ThreeState.UNSURE
    var activateToolWindowWhenFailed: Boolean = true
    var activateToolWindowWhenAdded: Boolean = false
}
