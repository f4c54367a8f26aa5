// Stand-in for the IntelliJ Platform: names an external build system, e.g. "GRADLE".
package com.intellij.openapi.externalSystem.model

class ProjectSystemId(val id: String)
