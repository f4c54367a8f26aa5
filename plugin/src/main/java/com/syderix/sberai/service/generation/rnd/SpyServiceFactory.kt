package com.syderix.sberai.service.generation.rnd

import com.syderix.sberai.util.ObjectMapperUtils

object SpyServiceFactory {

    /**
     * This is read once when the object loads. Only "true", in any case, enables it; an unset
     * variable means disabled.
     */
    private val enabled = System.getenv("SPY").toBoolean()
    private val dummy = DummySpyService()

    /**
     * Creates a spy service for the specified path.
     *
     * @param basePath The path to RND logs.
     * @return A new instance of the spy service with the specified path.
     */
    @JvmStatic
    fun create(basePath: String): SpyService =
        if (enabled) SpyServiceImpl(basePath, ObjectMapperUtils.getInstance())
        else dummy
}
