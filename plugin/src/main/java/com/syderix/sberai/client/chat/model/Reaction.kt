/*
 * Reaction state of a message; NONE means nothing was chosen.
 */
package com.syderix.sberai.client.chat.model

enum class Reaction { NONE, LIKE, DISLIKE }
