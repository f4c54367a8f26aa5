/*
 * Holds one horizontal and one vertical alignment that are applied to a cell together.
 */
package com.syderix.sberai.ui.dsl

internal class AlignBoth(val alignX: AlignX, val alignY: AlignY) : Align
