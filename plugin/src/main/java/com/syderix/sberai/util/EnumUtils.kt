package com.syderix.sberai.util

object EnumUtils {
    /** The constant whose name matches [value] ignoring case, else [default]. */
    inline fun <reified T : Enum<T>> parseEnum(value: String?, default: T): T =
        enumValues<T>().firstOrNull { it.name.equals(value?.trim(), ignoreCase = true) } ?: default
}
