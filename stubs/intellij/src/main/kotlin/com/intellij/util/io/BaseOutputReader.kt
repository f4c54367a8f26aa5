// Stand-in for the IntelliJ Platform.
package com.intellij.util.io

import java.io.InputStream
import java.io.InputStreamReader
import java.nio.charset.Charset

class BaseInputStreamReader @JvmOverloads constructor(stream: InputStream, charset: Charset = Charset.defaultCharset()) : InputStreamReader(stream, charset)

abstract class BaseOutputReader {
    enum class SleepingPolicy { NON_BLOCKING, BLOCKING }

    open class Options {
        open fun policy(): SleepingPolicy = SleepingPolicy.BLOCKING
        open fun splitToLines(): Boolean = true
        open fun sendIncompleteLines(): Boolean = true
        open fun withSeparators(): Boolean = true

        companion object {
            @JvmField val BLOCKING: Options = Options()
            @JvmField val NON_BLOCKING: Options = object : Options() { override fun policy() = SleepingPolicy.NON_BLOCKING }
            @JvmStatic fun forMostlySilentProcess(): Options = BLOCKING
            @JvmStatic fun forTerminalPtyProcess(): Options = BLOCKING
        }
    }
}
