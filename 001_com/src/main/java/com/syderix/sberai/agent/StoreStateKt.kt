@file:JvmName("StoreStateKt")

package com.syderix.sberai.agent

/**
 * Null when the chat has no messages yet.
 */
fun StoreState.lastMessage(): Message? = chatState.messages.lastOrNull()

val StoreState.activeToolCall: ToolCall? get() = chatState.activeToolCall

fun StoreState.findAwaitingApprovalToolCall(): ToolCall? = chatState.findAwaitingApprovalToolCall()

val StoreState.isAwaitingApproval: Boolean get() = chatState.isAwaitingApproval()
