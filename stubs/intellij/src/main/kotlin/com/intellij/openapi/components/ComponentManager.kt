// Stand-in for the IntelliJ Platform.
package com.intellij.openapi.components

import com.intellij.openapi.Disposable
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.util.messages.MessageBus
import kotlinx.coroutines.CoroutineScope

interface ComponentManager : Disposable {
    fun <T : Any> getService(serviceClass: Class<T>): T
    fun <T : Any> getServiceIfCreated(serviceClass: Class<T>): T?
    val messageBus: MessageBus
    val isDisposed: Boolean
    fun getDisposed(): com.intellij.openapi.util.Condition<*> = com.intellij.openapi.util.Condition<Any?> { isDisposed }
    val coroutineScope: CoroutineScope
    /**
     * Returns the extension point's full list, whichever manager is asked.
     */
    fun <T : Any> getExtensions(extensionPointName: ExtensionPointName<T>): Array<Any> = extensionPointName.extensionList.toTypedArray<Any>()
}
