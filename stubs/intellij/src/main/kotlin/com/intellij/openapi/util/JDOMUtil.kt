// Stand-in for the IntelliJ Platform.
package com.intellij.openapi.util

import java.io.File
import java.nio.file.Files
import java.nio.file.Path
import org.jdom.Document
import org.jdom.Element
import org.jdom.input.SAXBuilder
import org.jdom.output.Format
import org.jdom.output.XMLOutputter

object JDOMUtil {
    @JvmStatic fun load(path: Path): Element = Files.newInputStream(path).use { SAXBuilder().build(it).rootElement.clone() as Element }
    @JvmStatic fun load(text: CharSequence): Element = SAXBuilder().build(java.io.StringReader(text.toString())).rootElement.clone() as Element
    @JvmStatic fun write(element: Element, file: File) = write(element, file.toPath())
    @JvmStatic fun write(element: Element, file: Path) {
        file.parent?.let { Files.createDirectories(it) }
        Files.newOutputStream(file).use { XMLOutputter(Format.getPrettyFormat()).output(Document(element.clone() as Element), it) }
    }
    @JvmStatic fun writeElement(element: Element): String = XMLOutputter(Format.getPrettyFormat()).outputString(element)
}
