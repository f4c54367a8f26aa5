/*
 * Holds a chat reply split into its prose text and code.
 */
package com.syderix.sberai.inline

data class ChatAnswer(
  val message: String,
  val code: String
)
