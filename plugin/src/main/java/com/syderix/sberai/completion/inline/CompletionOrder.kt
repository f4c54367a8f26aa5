/*
 * Defines two stepping directions, and diff() gives each one's signed step: -1 for PREVIOUS, +1
 * for NEXT.
 */
package com.syderix.sberai.completion.inline

enum class CompletionOrder {
    PREVIOUS {
        override fun diff(): Int{
            return -1
        }
    },
    NEXT {
        override fun diff(): Int{
            return 1
        }
    };

    abstract fun diff(): Int


}
