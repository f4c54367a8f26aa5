// Stand-in for the IntelliJ Platform: maps beans (their non-transient fields) to JDOM elements and back.
// Scalars become <option name= value=/> (or attributes), collections <list>, maps <map> of <entry>.
package com.intellij.util.xmlb

import com.intellij.util.xmlb.annotations.Attribute
import com.intellij.util.xmlb.annotations.OptionTag
import com.intellij.util.xmlb.annotations.Tag
import com.intellij.util.xmlb.annotations.Transient
import java.lang.reflect.Field
import java.lang.reflect.Modifier
import java.lang.reflect.ParameterizedType
import java.lang.reflect.Type
import java.lang.reflect.WildcardType
import org.jdom.Element

abstract class Converter<T> {
    abstract fun fromString(value: String): T?
    abstract fun toString(value: T): String?
}

interface Accessor {
    val name: String
    fun getGenericType(): Type
    fun getValueClass(): Class<*>
    fun read(bean: Any): Any?
}

fun interface SerializationFilter {
    fun accepts(accessor: Accessor, bean: Any): Boolean
}

class XmlSerializationException(message: String, cause: Throwable? = null) : RuntimeException(message, cause)

object XmlSerializer {
    @JvmStatic @JvmOverloads
    fun serialize(bean: Any, filter: SerializationFilter? = null): Element {
        if (bean is Element) return bean.clone() as Element
        val root = Element(tagName(bean.javaClass))
        writeBean(bean, root, filter)
        return root
    }

    @JvmStatic
    fun <T : Any> deserialize(element: Element, type: Class<T>): T {
        @Suppress("UNCHECKED_CAST")
        if (type == Element::class.java) return element.clone() as T
        val bean = newInstance(type)
        readBean(bean, element)
        return bean
    }

    @JvmStatic
    fun deserializeInto(bean: Any, element: Element) = readBean(bean, element)

    /**
     * Only fields are collected, so a getter and setter pair without a backing field is not
     * serialized, unlike the platform, which binds such properties.
     */
    internal fun accessors(type: Class<*>): List<FieldAccessor> {
        val out = mutableListOf<FieldAccessor>()
        var c: Class<*>? = type
        while (c != null && c != Any::class.java) {
            for (f in c.declaredFields) {
                if (Modifier.isStatic(f.modifiers) || Modifier.isTransient(f.modifiers) || f.name.contains('$') || f.isSynthetic) continue
                if (out.any { it.name == f.name }) continue
                val acc = FieldAccessor(f)
                // A field that is not public and has no public getter is dropped even when
                // annotated, unlike the platform serializer, which also binds private fields
                // carrying serialization annotations.
                if (!acc.isPublic || acc.annotation(Transient::class.java) != null) continue
                out.add(acc)
            }
            c = c.superclass
        }
        return out
    }

    private fun tagName(type: Class<*>) = type.getAnnotation(Tag::class.java)?.value?.ifEmpty { null } ?: type.simpleName.ifEmpty { "bean" }

    private fun writeBean(bean: Any, target: Element, filter: SerializationFilter?) {
        for (acc in accessors(bean.javaClass)) {
            if (filter != null && !filter.accepts(acc, bean)) continue
            val value = acc.read(bean) ?: continue
            if (scalar(value) == null && !isSupported(value)) continue
            // Only the converter of OptionTag and Attribute is read; an OptionTag name or a
            // field's Tag is not, so each option is named after the field, whereas the platform
            // applies those names.
            val converter = acc.converter()
            val attribute = acc.annotation(Attribute::class.java)
            when {
                attribute != null -> target.setAttribute(attribute.value.ifEmpty { acc.name }, converter?.let { conv(it, value) } ?: scalar(value) ?: continue)
                converter != null -> conv(converter, value)?.let { target.addContent(option(acc.name).setAttribute("value", it)) }
                else -> {
                    val s = scalar(value)
                    target.addContent(if (s != null) option(acc.name).setAttribute("value", s) else option(acc.name).addContent(encode(value)))
                }
            }
        }
    }

    @Suppress("UNCHECKED_CAST")
    private fun conv(c: Converter<*>, value: Any) = (c as Converter<Any>).toString(value)

    private fun isSupported(value: Any): Boolean = value is Element || value is Map<*, *> || value is Iterable<*> || value is Array<*> ||
        !value.javaClass.name.let { it.startsWith("java.") || it.startsWith("javax.") || it.startsWith("kotlin.") || it.startsWith("sun.") }

    private fun option(name: String) = Element("option").setAttribute("name", name)

    private fun scalar(value: Any): String? = when (value) {
        is String, is Number, is Boolean, is Char, is java.util.UUID -> value.toString()
        is Enum<*> -> value.name
        else -> null
    }

    private fun encode(value: Any): Element = when (value) {
        is Element -> Element("element").addContent(value.clone() as Element)
        is Map<*, *> -> Element("map").also { m ->
            for ((k, v) in value) {
                val e = Element("entry").setAttribute("key", k?.let(::scalar) ?: continue)
                val s = v?.let(::scalar)
                if (s != null) e.setAttribute("value", s) else if (v != null) e.addContent(encode(v))
                m.addContent(e)
            }
        }
        is Iterable<*> -> Element("list").also { l -> value.filterNotNull().filter { scalar(it) != null || isSupported(it) }.forEach { l.addContent(item(it)) } }
        is Array<*> -> Element("list").also { l -> value.filterNotNull().filter { scalar(it) != null || isSupported(it) }.forEach { l.addContent(item(it)) } }
        else -> serialize(value)
    }

    private fun item(v: Any): Element = scalar(v)?.let { Element("option").setAttribute("value", it) } ?: encode(v)

    private fun readBean(bean: Any, source: Element) {
        for (acc in accessors(bean.javaClass)) {
            try {
                val converter = acc.converter()
                val attribute = acc.annotation(Attribute::class.java)
                val raw: Any? = if (attribute != null) {
                    source.getAttributeValue(attribute.value.ifEmpty { acc.name })?.let { s -> converter?.fromString(s) ?: fromScalar(s, acc.getGenericType()) }
                } else {
                    val opt = source.getChildren("option").filterIsInstance<Element>().firstOrNull { it.getAttributeValue("name") == acc.name } ?: continue
                    val s = opt.getAttributeValue("value")
                    when {
                        converter != null && s != null -> converter.fromString(s)
                        s != null -> fromScalar(s, acc.getGenericType())
                        else -> (opt.children.firstOrNull() as? Element)?.let { decode(it, acc.getGenericType(), acc.read(bean)) }
                    }
                }
                if (raw != null) acc.write(bean, raw)
            } catch (e: Exception) {
                com.intellij.openapi.diagnostic.Logger.getInstance(XmlSerializer::class.java).warn("Cannot read ${acc.name} of ${bean.javaClass.name}: $e")
            }
        }
    }

    private fun rawClass(t: Type): Class<*> = when (t) {
        is Class<*> -> t
        is ParameterizedType -> rawClass(t.rawType)
        is WildcardType -> rawClass(t.upperBounds.firstOrNull() ?: Any::class.java)
        else -> Any::class.java
    }

    private fun typeArg(t: Type, i: Int): Type = (t as? ParameterizedType)?.actualTypeArguments?.getOrNull(i) ?: Any::class.java

    @Suppress("UNCHECKED_CAST")
    private fun fromScalar(s: String, t: Type): Any? {
        val c = rawClass(t)
        return when {
            c == String::class.java || c == Any::class.java || c == CharSequence::class.java -> s
            c == Int::class.javaPrimitiveType || c == Int::class.javaObjectType -> s.toIntOrNull()
            c == Long::class.javaPrimitiveType || c == Long::class.javaObjectType -> s.toLongOrNull()
            c == Boolean::class.javaPrimitiveType || c == Boolean::class.javaObjectType -> s.toBoolean()
            c == Double::class.javaPrimitiveType || c == Double::class.javaObjectType -> s.toDoubleOrNull()
            c == Float::class.javaPrimitiveType || c == Float::class.javaObjectType -> s.toFloatOrNull()
            c == Short::class.javaPrimitiveType || c == Short::class.javaObjectType -> s.toShortOrNull()
            c == Char::class.javaPrimitiveType || c == Char::class.javaObjectType -> s.firstOrNull()
            c == java.util.UUID::class.java -> runCatching { java.util.UUID.fromString(s) }.getOrNull()
            c.isEnum -> c.enumConstants.firstOrNull { (it as Enum<*>).name == s }
            else -> null
        }
    }

    @Suppress("UNCHECKED_CAST")
    private fun decode(e: Element, t: Type, current: Any?): Any? {
        val c = rawClass(t)
        return when (e.name) {
            "element" -> (e.children.firstOrNull() as? Element)?.clone()
            "list" -> {
                val itemType = if (c.isArray) c.componentType else typeArg(t, 0)
                val items = e.children.filterIsInstance<Element>().mapNotNull { item ->
                    item.getAttributeValue("value")?.takeIf { item.name == "option" }?.let { fromScalar(it, itemType) } ?: decode(item, itemType, null)
                }
                when {
                    c.isArray -> java.lang.reflect.Array.newInstance(c.componentType, items.size).also { a -> items.forEachIndexed { i, v -> java.lang.reflect.Array.set(a, i, v) } }
                    current is MutableCollection<*> -> (current as MutableCollection<Any>).apply { clear(); addAll(items) }
                    Set::class.java.isAssignableFrom(c) -> LinkedHashSet(items)
                    else -> ArrayList(items)
                }
            }
            "map" -> {
                val kt = typeArg(t, 0); val vt = typeArg(t, 1)
                val map = LinkedHashMap<Any, Any>()
                for (entry in e.getChildren("entry").filterIsInstance<Element>()) {
                    val k = entry.getAttributeValue("key")?.let { fromScalar(it, kt) } ?: continue
                    val v = entry.getAttributeValue("value")?.let { fromScalar(it, vt) } ?: (entry.children.firstOrNull() as? Element)?.let { decode(it, vt, null) } ?: continue
                    map[k] = v
                }
                if (current is MutableMap<*, *>) (current as MutableMap<Any, Any>).apply { clear(); putAll(map) } else map
            }
            else -> {
                if (c == Element::class.java) e.clone()
                else { val bean = newInstance(if (c == Any::class.java) return null else c); readBean(bean, e); bean }
            }
        }
    }

    @Suppress("UNCHECKED_CAST")
    internal fun <T> newInstance(type: Class<T>): T {
        val ctor = type.declaredConstructors.firstOrNull { it.parameterCount == 0 }
            ?: throw XmlSerializationException("${type.name} has no constructor without parameters")
        ctor.isAccessible = true
        return ctor.newInstance() as T
    }
}

internal class FieldAccessor(private val field: Field) : Accessor {
    override val name: String = field.name
    private val cap = name.replaceFirstChar { it.uppercase() }
    private val methods = field.declaringClass.declaredMethods.filter {
        it.name == "get$cap" || it.name == "is$cap" || it.name == "set$cap" || it.name == name || it.name == "$name\$annotations" || it.name == "get$cap\$annotations"
    }

    val isPublic: Boolean = Modifier.isPublic(field.modifiers) ||
        methods.any { Modifier.isPublic(it.modifiers) && it.parameterCount == 0 && (it.name == "get$cap" || it.name == "is$cap" || (name.startsWith("is") && it.name == name)) }

    init { field.isAccessible = true }

    fun <A : Annotation> annotation(type: Class<A>): A? = field.getAnnotation(type) ?: methods.firstNotNullOfOrNull { it.getAnnotation(type) }

    fun converter(): Converter<*>? {
        val cls = annotation(OptionTag::class.java)?.converter ?: annotation(Attribute::class.java)?.converter ?: return null
        if (cls == Converter::class) return null
        return XmlSerializer.newInstance(cls.java)
    }

    override fun getGenericType(): Type = field.genericType
    override fun getValueClass(): Class<*> = field.type
    override fun read(bean: Any): Any? = field.get(bean)
    fun write(bean: Any, value: Any) { if (value !== read(bean)) field.set(bean, value) }
    override fun toString() = name
}

object XmlSerializerUtil {
    @JvmStatic
    fun <T : Any> copyBean(from: T, to: T) {
        // A null value in the source is skipped, so the target keeps its own value for that field;
        // the platform copies every accessor, nulls included.
        for (acc in XmlSerializer.accessors(from.javaClass)) acc.read(from)?.let { acc.write(to, it) }
    }

    @JvmStatic
    fun <T : Any> createCopy(from: T): T = XmlSerializer.newInstance(from.javaClass).also { copyBean(from, it) }
}
