// Where typed document text came from, for the typing metrics.
package com.syderix.sberai.service.statistics

enum class CharSource { GIGA_CODE, PASTED, IDE, KEYBOARD }
