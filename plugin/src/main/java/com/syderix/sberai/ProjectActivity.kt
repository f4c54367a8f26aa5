package com.syderix.sberai

/**
 * Base class for TellaVan startup activities, extending
 * [com.intellij.openapi.startup.ProjectActivity].
 */
abstract class ProjectActivity : com.intellij.openapi.startup.ProjectActivity
