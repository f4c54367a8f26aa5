// Stand-in for the IntelliJ Platform: topics deliver to subscribers and to the listeners declared in plugin.xml.
package com.intellij.util.messages

import com.intellij.openapi.Disposable
import com.intellij.openapi.util.Disposer
import com.intellij.standin.PluginXml
import java.lang.reflect.InvocationHandler
import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Proxy
import java.util.concurrent.CopyOnWriteArrayList

class Topic<L : Any>(val displayName: String, val listenerClass: Class<L>, val broadcastDirection: BroadcastDirection = BroadcastDirection.TO_CHILDREN) {
    constructor(listenerClass: Class<L>) : this(listenerClass.name, listenerClass)

    enum class BroadcastDirection { TO_CHILDREN, NONE, TO_PARENT, TO_DIRECT_CHILDREN }

    @Retention(AnnotationRetention.SOURCE)
    annotation class AppLevel

    @Retention(AnnotationRetention.SOURCE)
    annotation class ProjectLevel

    override fun toString() = displayName

    companion object {
        @JvmStatic
        fun <L : Any> create(displayName: String, listenerClass: Class<L>): Topic<L> = Topic(displayName, listenerClass)

        @JvmStatic
        fun <L : Any> create(displayName: String, listenerClass: Class<L>, direction: BroadcastDirection): Topic<L> =
            Topic(displayName, listenerClass, direction)
    }
}

interface MessageBusConnection : Disposable {
    fun <L : Any> subscribe(topic: Topic<L>, handler: L)
    fun disconnect() = dispose()
}

interface SimpleMessageBusConnection : MessageBusConnection

/**
 * [declared] creates the listeners that plugin.xml declares for a topic (`applicationListeners`
 * or `projectListeners`), once, on the first publish.
 */
class MessageBus(private val parent: MessageBus?, private val declared: (String) -> List<Any>) {
    private val subscribers = CopyOnWriteArrayList<Pair<Topic<*>, Any>>()
    private val declaredCache = java.util.concurrent.ConcurrentHashMap<String, List<Any>>()
    private val children = CopyOnWriteArrayList<MessageBus>()
    var isDisposed = false
        private set

    init {
        parent?.children?.add(this)
    }

    fun connect(): MessageBusConnection = Connection()

    fun connect(parentDisposable: Disposable): MessageBusConnection =
        Connection().also { Disposer.register(parentDisposable, it) }

    fun simpleConnect(): SimpleMessageBusConnection = Connection()

    fun dispose() {
        isDisposed = true
        parent?.children?.remove(this)
    }

    @Suppress("UNCHECKED_CAST")
    fun <L : Any> syncPublisher(topic: Topic<L>): L {
        val handler = InvocationHandler { _, method, args ->
            if (method.declaringClass == Any::class.java) return@InvocationHandler when (method.name) {
                "toString" -> "publisher($topic)"
                "hashCode" -> System.identityHashCode(this)
                else -> false
            }
            for (target in receivers(topic)) {
                try {
                    method.invoke(target, *(args ?: emptyArray()))
                } catch (e: InvocationTargetException) {
                    com.intellij.openapi.diagnostic.Logger.getInstance(MessageBus::class.java)
                        .error("Listener of $topic failed", e.targetException)
                }
            }
            if (method.returnType == java.lang.Boolean.TYPE) false else null
        }
        return Proxy.newProxyInstance(topic.listenerClass.classLoader, arrayOf(topic.listenerClass), handler) as L
    }

    private fun receivers(topic: Topic<*>): List<Any> {
        val own = declaredCache.getOrPut(topic.listenerClass.name) { declared(topic.listenerClass.name) } +
            subscribers.filter { it.first == topic }.map { it.second }
        // Only TO_CHILDREN reaches other buses here: TO_PARENT and TO_DIRECT_CHILDREN deliver to
        // this bus alone, like NONE, whereas the platform sends TO_PARENT topics up to the parent
        // bus and TO_DIRECT_CHILDREN ones one level down.
        val down = if (topic.broadcastDirection == Topic.BroadcastDirection.TO_CHILDREN) children.flatMap { it.receivers(topic) } else emptyList()
        return own + down
    }

    private inner class Connection : SimpleMessageBusConnection {
        private val mine = CopyOnWriteArrayList<Pair<Topic<*>, Any>>()

        override fun <L : Any> subscribe(topic: Topic<L>, handler: L) {
            val entry = topic to handler
            mine.add(entry)
            subscribers.add(entry)
        }

        override fun dispose() {
            subscribers.removeAll(mine.toSet())
            mine.clear()
        }
    }

    companion object {
        /** Creates the declared listeners for a topic class from plugin.xml entries. */
        fun declaredListeners(entries: List<com.intellij.standin.XmlEntry>, topicClass: String, build: (Class<*>) -> Any): List<Any> =
            entries.filter { it["topic"] == topicClass }.mapNotNull { e ->
                runCatching { build(Class.forName(e["class"], true, MessageBus::class.java.classLoader)) }.getOrNull()
            }
    }
}
