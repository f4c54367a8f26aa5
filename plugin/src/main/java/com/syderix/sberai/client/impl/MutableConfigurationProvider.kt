package com.syderix.sberai.client.impl

import com.syderix.sberai.client.config.model.Configuration

/**
 * Client configuration provider whose configuration can be replaced.
 */
internal interface MutableConfigurationProvider : ClientConfigurationProvider {
    /**
     * Current configuration.
     */
    var configuration: Configuration
}
