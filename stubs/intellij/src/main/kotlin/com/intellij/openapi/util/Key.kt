// Stand-in for the IntelliJ Platform: typed keys for user data kept on holders.
package com.intellij.openapi.util

import java.util.concurrent.ConcurrentHashMap

open class Key<T>(private val name: String) {
    operator fun get(holder: UserDataHolder?): T? = holder?.getUserData(this)
    fun get(holder: UserDataHolder?, defaultValue: T): T = get(holder) ?: defaultValue
    operator fun set(holder: UserDataHolder?, value: T?) { holder?.putUserData(this, value) }
    fun isIn(holder: UserDataHolder?): Boolean = get(holder) != null
    override fun toString() = name

    companion object {
        @JvmStatic fun <T> create(name: String): Key<T> = Key(name)
    }
}

interface UserDataHolder {
    fun <T> getUserData(key: Key<T>): T?
    fun <T> putUserData(key: Key<T>, value: T?)
}

interface UserDataHolderEx : UserDataHolder {
    fun <T> putUserDataIfAbsent(key: Key<T>, value: T): T
    fun <T> replace(key: Key<T>, oldValue: T?, newValue: T?): Boolean
}

open class UserDataHolderBase : UserDataHolderEx {
    private val data = ConcurrentHashMap<Key<*>, Any>()
    private val copyable = ConcurrentHashMap<Key<*>, Any>()

    @Suppress("UNCHECKED_CAST")
    override fun <T> getUserData(key: Key<T>): T? = data[key] as T?

    override fun <T> putUserData(key: Key<T>, value: T?) {
        if (value == null) data.remove(key) else data[key] = value
    }

    @Suppress("UNCHECKED_CAST")
    fun <T> getCopyableUserData(key: Key<T>): T? = copyable[key] as T?

    fun <T> putCopyableUserData(key: Key<T>, value: T?) {
        if (value == null) copyable.remove(key) else copyable[key] = value
    }

    @Suppress("UNCHECKED_CAST")
    override fun <T> putUserDataIfAbsent(key: Key<T>, value: T): T = data.putIfAbsent(key, value as Any) as T? ?: value

    override fun <T> replace(key: Key<T>, oldValue: T?, newValue: T?): Boolean = when {
        oldValue == null -> newValue == null || data.putIfAbsent(key, newValue) == null
        newValue == null -> data.remove(key, oldValue)
        else -> data.replace(key, oldValue, newValue)
    }

    fun copyUserDataTo(other: UserDataHolderBase) { other.data.putAll(data) }
}

class Ref<T> @JvmOverloads constructor(private var value: T? = null) {
    fun get(): T = value as T
    fun set(value: T?) { this.value = value }
    fun setIfNull(value: T?): Boolean = (this.value == null && value != null).also { if (it) this.value = value }
    val isNull: Boolean get() = value == null
    override fun toString() = value.toString()

    companion object {
        @JvmStatic fun <T> create(): Ref<T> = Ref()
        @JvmStatic fun <T> create(value: T?): Ref<T> = Ref(value)
    }
}

open class Pair<A, B>(@JvmField val first: A, @JvmField val second: B) {
    fun getFirst(): A = first
    fun getSecond(): B = second
    operator fun component1(): A = first
    operator fun component2(): B = second
    override fun equals(other: Any?) = other is Pair<*, *> && first == other.first && second == other.second
    override fun hashCode() = (first?.hashCode() ?: 0) * 31 + (second?.hashCode() ?: 0)
    override fun toString() = "<$first,$second>"

    companion object {
        @JvmStatic fun <A, B> create(first: A, second: B): Pair<A, B> = Pair(first, second)
        @JvmStatic fun <A, B> pair(first: A, second: B): Pair<A, B> = Pair(first, second)
    }
}
