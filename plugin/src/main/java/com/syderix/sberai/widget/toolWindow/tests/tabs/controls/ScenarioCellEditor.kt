/*
 * Edits scenario tree nodes through a plain single-line text field.
 */
package com.syderix.sberai.widget.toolWindow.tests.tabs.controls

import javax.swing.DefaultCellEditor
import javax.swing.JTextField

class ScenarioCellEditor : DefaultCellEditor(JTextField())
