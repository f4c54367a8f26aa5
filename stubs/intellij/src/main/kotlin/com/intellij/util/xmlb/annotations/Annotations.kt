// Stand-in for the IntelliJ Platform: annotations read by the stand-in XmlSerializer.
package com.intellij.util.xmlb.annotations

import com.intellij.util.xmlb.Converter
import kotlin.reflect.KClass

@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.FIELD, AnnotationTarget.PROPERTY_GETTER, AnnotationTarget.PROPERTY_SETTER, AnnotationTarget.FUNCTION)
annotation class Attribute(val value: String = "", val converter: KClass<out Converter<*>> = Converter::class)

@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.FIELD, AnnotationTarget.PROPERTY_GETTER, AnnotationTarget.PROPERTY_SETTER, AnnotationTarget.FUNCTION, AnnotationTarget.VALUE_PARAMETER)
annotation class OptionTag(val value: String = "", val tag: String = "option", val nameAttribute: String = "name", val valueAttribute: String = "value",
                           val converter: KClass<out Converter<*>> = Converter::class)

@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.FIELD, AnnotationTarget.PROPERTY_GETTER, AnnotationTarget.PROPERTY_SETTER, AnnotationTarget.CLASS)
annotation class Property(val surroundWithTag: Boolean = true, val alwaysWrite: Boolean = false)

@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.FIELD, AnnotationTarget.PROPERTY_GETTER, AnnotationTarget.PROPERTY_SETTER, AnnotationTarget.CLASS, AnnotationTarget.VALUE_PARAMETER)
annotation class Tag(val value: String = "")

@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.FIELD, AnnotationTarget.PROPERTY_GETTER, AnnotationTarget.PROPERTY_SETTER, AnnotationTarget.FUNCTION, AnnotationTarget.PROPERTY)
annotation class Transient

@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.FIELD, AnnotationTarget.PROPERTY_GETTER, AnnotationTarget.PROPERTY_SETTER, AnnotationTarget.VALUE_PARAMETER)
annotation class XCollection(val propertyElementName: String = "", val elementName: String = "", val valueAttributeName: String = "", val style: Style = Style.v1) {
    enum class Style { v1, v2 }
}

@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.FIELD, AnnotationTarget.PROPERTY_GETTER, AnnotationTarget.PROPERTY_SETTER, AnnotationTarget.VALUE_PARAMETER)
annotation class XMap(val propertyElementName: String = "", val entryTagName: String = "entry", val keyAttributeName: String = "key", val valueAttributeName: String = "value")
