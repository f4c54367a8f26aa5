/*
 * Holds the user input history as IntelliJ persistent state; loadState replaces the whole object,
 * so references taken earlier are no longer the one saved.
 */
package com.syderix.sberai.service.settings

import com.intellij.openapi.components.PersistentStateComponent
import com.syderix.sberai.history.UserInputHistory

open class PersistedUserInputHistory(capacity: Int = 50) : PersistentStateComponent<UserInputHistory> {

    private var state: UserInputHistory = UserInputHistory(capacity)

    val history: UserInputHistory
        get() = state

    override fun getState(): UserInputHistory = state

    override fun loadState(state: UserInputHistory) {
        this.state = state
    }
}
