// Stand-in for the IntelliJ Platform.
package com.intellij.openapi.components

interface PersistentStateComponent<T> {
    fun getState(): T?
    fun loadState(state: T)
    fun noStateLoaded() {}
    fun initializeComponent() {}
}
