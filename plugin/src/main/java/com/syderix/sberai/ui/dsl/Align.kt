/*
 * Root type for the alignment choices a cell accepts: horizontal, vertical, or both combined.
 */
package com.syderix.sberai.ui.dsl

sealed interface Align
