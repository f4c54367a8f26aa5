/*
 * Applies coverage settings through a Factory chosen once, when the object is initialized:
 * FactoryImpl if the coverage classes load, otherwise DummyFactory. Call create to snapshot the
 * project's options, then configure(project) to change them, and close the returned AutoCloseable
 * to restore them. configure(configuration) separately reaches a run configuration's coverage data
 * by reflection and switches on whichever setters it has.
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

    // The coverage plugin may be absent, so its implementation is loaded reflectively.
    private val factory: Factory =
        try {
            // This only checks that the class exists. A ClassNotFoundException from either lookup
            // selects DummyFactory.
            Class.forName("com.intellij.coverage.CoverageOptionsProvider")
            Class.forName("com.syderix.sberai.testgen.api.utils.FactoryImpl")
                .getDeclaredConstructor()
                .newInstance() as Factory
        } catch (_: ClassNotFoundException) {
            DummyFactory()
        }

    fun create(project: Project): AutoCloseable {
        return factory.create(project)
    }

    fun configure(project: Project) {
        factory.configure(project)
    }

    /**
     * Resolved on first use only. Any Throwable during the lookup yields an accessor that returns
     * null, which makes configure(configuration) do nothing.
     */
    private val coverageKeyAccessor: (RunConfigurationBase<*>) -> Any? by lazy {
        try {
            val clazz =
                Class.forName("com.intellij.execution.configurations.coverage.CoverageEnabledConfiguration")
            @Suppress("UNCHECKED_CAST")
            val key =
                clazz.getDeclaredField("COVERAGE_KEY").get(null) as Key<Any>
            val getter: (RunConfigurationBase<*>) -> Any? = { config -> config.getCopyableUserData(key) }
            getter
        } catch (e: Throwable) {
            { _ ->
                null
            }
        }
    }

    fun configure(configuration: RunConfigurationBase<*>) {
        coverageKeyAccessor(configuration)?.let {
            try {
                // Both setters share one try, so if setCoverageEnabled is absent,
                // setTrackPerTestCoverage is never attempted.
                invokeSetter(it, "setCoverageEnabled", true)
                invokeSetter(it, "setTrackPerTestCoverage", true)

            } catch (_: NoSuchMethodException) {
            }
            try {
                invokeSetter(it, "setSampling", false)
            } catch (e: NoSuchMethodException) {
                // setBranchCoverage is tried only when setSampling is missing.
                try {
                    invokeSetter(it, "setBranchCoverage", true)
                } catch (_: NoSuchMethodException) {
                }
            }
        }
    }

    private fun <T : Any> invokeSetter(obj: T, name: String, value: Boolean) {
        val clazz = obj::class.java
        // getMethod finds only public methods, and Boolean::class.java here is the primitive
        // boolean type, so a setter taking a boxed Boolean would not match.
        val method = clazz.getMethod(name, Boolean::class.java)
        method.invoke(obj, value)
    }
}
