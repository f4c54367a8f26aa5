// Stand-in for the IntelliJ Platform: what an external-system run configuration runs.
package com.intellij.openapi.externalSystem.model.execution

import com.intellij.openapi.externalSystem.model.ProjectSystemId

class ExternalSystemTaskExecutionSettings(val externalSystemId: ProjectSystemId)
