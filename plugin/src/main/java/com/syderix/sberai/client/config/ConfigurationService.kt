/*
 * Declares one way to obtain the client Configuration: a fetch call that takes no arguments and
 * returns it.
 */
package com.syderix.sberai.client.config

import com.syderix.sberai.client.config.model.Configuration

public interface ConfigurationService {
    public fun fetch(): Configuration
}
