// Stand-in for the IntelliJ Platform: environment variables of a run configuration, stored as <envs><env name value/></envs>.
package com.intellij.execution.configuration

import org.jdom.Element

class EnvironmentVariablesData private constructor(val envs: Map<String, String>, val isPassParentEnvs: Boolean) {
    fun with(envs: Map<String, String>): EnvironmentVariablesData = EnvironmentVariablesData(LinkedHashMap(envs), isPassParentEnvs)

    fun writeExternal(parent: Element) {
        val list = Element("envs")
        envs.forEach { (k, v) -> list.addContent(Element("env").setAttribute("name", k).setAttribute("value", v)) }
        parent.addContent(list)
        if (!isPassParentEnvs) parent.setAttribute("pass-parent-envs", "false")
    }

    override fun equals(other: Any?) = other is EnvironmentVariablesData && other.envs == envs && other.isPassParentEnvs == isPassParentEnvs
    override fun hashCode() = envs.hashCode() * 31 + isPassParentEnvs.hashCode()
    override fun toString() = "envs=$envs, passParentEnvs=$isPassParentEnvs"

    companion object {
        @JvmField val DEFAULT = EnvironmentVariablesData(emptyMap(), true)

        @JvmStatic
        fun readExternal(element: Element): EnvironmentVariablesData {
            val envs = LinkedHashMap<String, String>()
            element.getChild("envs")?.getChildren("env")?.forEach { e ->
                e as Element
                val name = e.getAttributeValue("name")
                if (name != null) envs[name] = e.getAttributeValue("value") ?: ""
            }
            return EnvironmentVariablesData(envs, element.getAttributeValue("pass-parent-envs") != "false")
        }
    }
}
