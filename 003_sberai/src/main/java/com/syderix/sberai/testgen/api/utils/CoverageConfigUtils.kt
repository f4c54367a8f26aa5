/*
 * Picks a coverage backend once, when the object initialises: FactoryImpl if the coverage options
 * class loads, otherwise the no-op DummyFactory, and create and configure forward to it. The
 * run-configuration configure gets per-configuration coverage data through a key found by
 * reflection and calls boolean setters by name, skipping any the platform lacks.
 */
package com.syderix.sberai.testgen.api.utils

import com.intellij.execution.configurations.RunConfigurationBase
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Key

object CoverageConfigUtils {

    interface Factory {
        fun create(project: Project): AutoCloseable
        fun configure(project: Project)
    }

    // Falls back to a no-op factory when the coverage plugin is not available
    private val factory: Factory = try {
        // Probing this class first turns a missing coverage plugin into the ClassNotFoundException
        // caught below, before FactoryImpl is loaded.
        Class.forName("com.intellij.coverage.CoverageOptionsProvider")
        Class.forName("com.syderix.sberai.testgen.api.utils.FactoryImpl").getDeclaredConstructor().newInstance() as Factory
    } catch (e: ClassNotFoundException) {
        DummyFactory()
    }

    fun create(project: Project) = factory.create(project)

    fun configure(project: Project) = factory.configure(project)

    fun configure(configuration: RunConfigurationBase<*>) {
        val accessor = COVERAGE_KEY_ACCESSOR(configuration) ?: return
        // Both setters share one try, so if setCoverageEnabled is missing, per-test tracking is
        // not set either.
        try {
            accessor.invokeSetter("setCoverageEnabled", true)
            accessor.invokeSetter("setTrackPerTestCoverage", true)
        } catch (e: NoSuchMethodException) { /* suppress */
        }
        // Branch coverage is requested only when setSampling does not exist.
        try {
            accessor.invokeSetter("setSampling", false)
        } catch (e: NoSuchMethodException) {
            try {
                accessor.invokeSetter("setBranchCoverage", true)
            } catch (e: NoSuchMethodException) {
                /* suppress */
            }
        }
    }

    /**
     * Resolved once; any failure leaves a lookup that always returns null, so configure returns
     * early.
     */
    private val COVERAGE_KEY_ACCESSOR: (RunConfigurationBase<*>) -> Any? by lazy {
        try {
            val clazz = Class.forName("com.intellij.execution.configurations.coverage.CoverageEnabledConfiguration")
            val f = clazz.getDeclaredField("COVERAGE_KEY")
            @Suppress("UNCHECKED_CAST")
            val key = f.get(null) as Key<Any?>
            return@lazy { config: RunConfigurationBase<*> -> config.getCopyableUserData(key) }
        } catch (e: Throwable) {
            return@lazy { _: RunConfigurationBase<*> -> null }
        }
    }

    /**
     * getMethod finds only public methods taking a primitive boolean.
     */
    private fun <T : Any> T.invokeSetter(name: String, value: Boolean) {
        javaClass.getMethod(name, Boolean::class.java).invoke(this, value)
    }
}
