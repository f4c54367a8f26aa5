// Stand-in for the IntelliJ Platform: events of a build.
package com.intellij.build.events

import com.intellij.build.BuildDescriptor

interface BuildEvent

interface StartBuildEvent : BuildEvent {
    val buildDescriptor: BuildDescriptor
}

interface FinishBuildEvent : BuildEvent
