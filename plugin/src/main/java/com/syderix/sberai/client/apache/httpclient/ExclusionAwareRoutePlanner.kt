/*
 * Sends requests through one fixed proxy unless the target host name wholly matches an exclusion
 * pattern; a null proxy then means a direct connection.
 */
package com.syderix.sberai.client.apache.httpclient

import org.apache.hc.client5.http.impl.routing.DefaultProxyRoutePlanner
import org.apache.hc.core5.http.HttpHost
import org.apache.hc.core5.http.protocol.HttpContext

class ExclusionAwareRoutePlanner(host: HttpHost, private val exceptions: List<Regex>) : DefaultProxyRoutePlanner(host) {
    override fun determineProxy(target: HttpHost?, context: HttpContext?): HttpHost? {
        for (exception in exceptions) {
            // A null target matches nothing and gets the proxy.
            if (target != null && exception.matches(target.hostName)) return null
        }
        return super.determineProxy(target, context)
    }
}
