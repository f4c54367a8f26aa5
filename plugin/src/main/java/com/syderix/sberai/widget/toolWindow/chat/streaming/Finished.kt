/*
 * Declares Finished, an empty class with no fields or methods.
 */
package com.syderix.sberai.widget.toolWindow.chat.streaming

class Finished
