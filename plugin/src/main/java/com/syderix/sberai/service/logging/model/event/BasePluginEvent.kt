/*
 * Abstract base for plugin events: a uuid fixed at construction, mutable nullable context fields,
 * and an extension payload of type Ext that each subclass supplies.
 */
package com.syderix.sberai.service.logging.model.event

import java.util.UUID

abstract class BasePluginEvent<Ext>(val uuid: UUID? = null) {
    var username: String? = null
    var project: String? = null
    var version: String? = null
    var envVersion: String? = null
    var envName: String? = null
    var userId: String? = null
    abstract fun extension(): Ext
}
