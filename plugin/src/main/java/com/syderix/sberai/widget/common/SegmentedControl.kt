/*
 * A horizontal pill-shaped switch that highlights one value of a list and lets a click or
 * selectNext choose another. Each segment's width comes from its icon and title. The same running
 * sum of widths drives hit testing, preferred size, the selection pill and drawing, so all of them
 * stay aligned. Hover and selection live in fields that trigger repaints. Only selections made
 * through clicks or selectNext reach onSelectedFromUi; assigning selected or segments from code
 * does not call it.
 */
package com.syderix.sberai.widget.common

import com.intellij.ide.ui.UISettings
import com.intellij.openapi.util.IconLoader
import com.intellij.ui.JBColor
import com.intellij.ui.scale.JBUIScale
import com.intellij.util.ui.JBUI
import com.intellij.util.ui.UIUtil
import com.syderix.sberai.widget.toolWindow.agent.UIUtils
import java.awt.BasicStroke
import java.awt.Color
import java.awt.Cursor
import java.awt.Dimension
import java.awt.Graphics
import java.awt.Graphics2D
import java.awt.RenderingHints
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import java.awt.geom.Area
import java.awt.geom.RoundRectangle2D
import javax.swing.Icon
import javax.swing.JPanel
import javax.swing.ToolTipManager

/**
 * Segmented toggle where each segment shows an icon and a title, with a tooltip on hover.
 *
 * Pill geometry: height [HEIGHT]dip, arc [ARC_DIAMETER]dip, padding [PADDING_LEFT] icon
 * [ICON_TEXT_GAP] title [PADDING_RIGHT]dip. The selected segment is a [SELECTED_BACKGROUND]
 * pill, hover is color-only.
 */
class SegmentedControl<T : Any>(
  segments: List<T>,
  selected: T,
  private val presentation: (T) -> Presentation,
  private val onSelectedFromUi: (old: T, new: T) -> Unit,
) : JPanel(null) {

  data class Presentation(val title: String, val icon: Icon, val tooltip: String)

  var segments = segments
    set(value) {
      if (field == value) return
      field = value
      // When the old selection is gone, the first segment becomes selected; an empty list keeps
      // the old value, which then isn't painted.
      if (value.contains(selected).not()) value.firstOrNull()?.let { selected = it }
      // Reset because the stored index referred to the old list.
      hovered = -1
      // Preferred width depends on the segments' titles and icons, so layout has to run again.
      revalidate()
      repaint()
    }

  var selected = selected
    set(value) {
      if (field == value) return
      field = value
      repaint()
    }

  private var hovered = -1

  // Filled lazily during paint, never at construction.
  private val lightVariants = HashMap<Icon, Icon>()

  init {
    isOpaque = false
    cursor = Cursor(Cursor.HAND_CURSOR)

    val mouse = object : MouseAdapter() {
      override fun mouseMoved(e: MouseEvent) = updateHovered(indexAt(e.x))
      override fun mouseExited(e: MouseEvent) = updateHovered(-1)
      override fun mouseClicked(e: MouseEvent) {
        this@SegmentedControl.segments.getOrNull(indexAt(e.x))?.let(::select)
      }
    }
    addMouseListener(mouse)
    addMouseMotionListener(mouse)

    // Registration makes Swing ask getToolTipText at each mouse position, which gives each segment
    // its own tooltip.
    ToolTipManager.sharedInstance().registerComponent(this)
  }

  override fun updateUI() {
    super.updateUI()
    // Read again on every look-and-feel change, so title widths follow the theme font.
    UIUtil.getLabelFont()?.let { font = it }
  }

  override fun getToolTipText(event: MouseEvent): String? =
    segments.getOrNull(indexAt(event.x))?.let { presentation(it).tooltip }

  override fun getPreferredSize() =
    Dimension(segments.sumOf(::segmentWidth), JBUI.scale(HEIGHT))

  override fun getMinimumSize() = Dimension(0, JBUI.scale(HEIGHT))

  /**
   * Capping at the preferred size stops layouts from stretching the track past the total width of
   * the segments.
   */
  override fun getMaximumSize() = preferredSize

  fun selectNext() {
    if (segments.size < 2) return
    // Wraps around: with three segments and the last one selected, (2 + 1) % 3 = 0 selects the
    // first. A selection missing from the list gives -1 + 1 = 0 as well.
    select(segments[(segments.indexOf(selected) + 1) % segments.size])
  }

  private fun select(value: T) {
    val old = selected
    if (old == value) return
    selected = value
    onSelectedFromUi(old, value)
  }

  private fun updateHovered(index: Int) {
    if (hovered == index) return
    hovered = index
    repaint()
  }

  private fun segmentWidth(segment: T): Int {
    val (title, icon) = presentation(segment)
    // For example, at scale 1 with a 16px icon and a 40px title: 8 + 16 + 4 + 40 + 12 = 80.
    return JBUI.scale(PADDING_LEFT) + icon.iconWidth + JBUI.scale(ICON_TEXT_GAP) +
      getFontMetrics(font).stringWidth(title) + JBUI.scale(PADDING_RIGHT)
  }

  private fun getTrackBackground(): Color = if (JBColor.isBright()) UIUtils.textInputBackground else DARK_TRACK_BACKGROUND

  /** Light-theme variant of [icon], used on the selected pill. */
  private fun lightVariant(icon: Icon): Icon = lightVariants.getOrPut(icon) { IconLoader.getDarkIcon(icon, false) }

  /**
   * Walks the running sum of widths. With widths 60 and 80, x = 59 gives 0, x = 60 gives 1 and x =
   * 140 gives -1, which callers treat as no segment.
   */
  private fun indexAt(x: Int): Int {
    var offset = 0
    segments.forEachIndexed { index, segment ->
      offset += segmentWidth(segment)
      if (x < offset) return index
    }
    return -1
  }

  private fun paintSelection(g: Graphics2D, track: RoundRectangle2D, arc: Float) {
    val index = segments.indexOf(selected).takeIf { it >= 0 } ?: return
    val offset = segments.take(index).sumOf(::segmentWidth).toFloat()
    // Clip to the track so the outer edges keep the track's corners.
    val pill = Area(RoundRectangle2D.Float(offset, 0f, segmentWidth(selected).toFloat(), height.toFloat(), arc, arc))
      .apply { intersect(Area(track)) }
    g.color = SELECTED_BACKGROUND
    g.fill(pill)
  }

  override fun paintComponent(graphics: Graphics) {
    super.paintComponent(graphics)
    val g = graphics.create() as Graphics2D
    try {
      g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
      UISettings.setupAntialiasing(g)

      val arc = JBUI.scale(ARC_DIAMETER).toFloat()
      val track = RoundRectangle2D.Float(0f, 0f, width.toFloat(), height.toFloat(), arc, arc)
      g.color = getTrackBackground()
      g.fill(track)
      val trackBorderWidth = JBUIScale.scale(1f)
      g.color = TRACK_BORDER
      g.stroke = BasicStroke(trackBorderWidth)
      // Inset by half the stroke width, so the whole line stays inside the component and none of
      // it is cut off at the edges.
      g.draw(
        RoundRectangle2D.Float(
          trackBorderWidth / 2,
          trackBorderWidth / 2,
          width - trackBorderWidth,
          height - trackBorderWidth,
          arc,
          arc,
        )
      )

      paintSelection(g, track, arc)
      g.clip(track) // label corners follow the track

      val fontMetrics = getFontMetrics(font)
      // Centers the text line vertically: height 24, font height 16 and ascent 12 give (24 - 16) /
      // 2 + 12 = 16.
      val baseline = (height - fontMetrics.height) / 2 + fontMetrics.ascent

      var offset = 0
      segments.forEachIndexed { index, segment ->
        val (title, stroke) = presentation(segment)
        val isSelected = segment == selected
        val width = segmentWidth(segment)
        val icon = if (isSelected) lightVariant(stroke) else stroke
        val iconX = offset + JBUI.scale(PADDING_LEFT)
        icon.paintIcon(this, g, iconX, (height - icon.iconHeight) / 2)
        g.color = when {
          isSelected -> SELECTED_FOREGROUND
          index == hovered -> UIUtils.labelForeground
          else -> UIUtils.grayTextColor
        }
        g.drawString(title, iconX + icon.iconWidth + JBUI.scale(ICON_TEXT_GAP), baseline)
        offset += width
      }
    } finally {
      // Disposing the copy keeps the antialiasing, stroke and clip set here from reaching the
      // caller's graphics.
      g.dispose()
    }
  }

  private companion object {
    // Pixels, scaled via JBUI by the call sites.
    const val HEIGHT = 24
    const val ARC_DIAMETER = 16
    const val PADDING_LEFT = 8
    const val ICON_TEXT_GAP = 4
    const val PADDING_RIGHT = 12

    // Track background for dark themes, and the track border.
    val DARK_TRACK_BACKGROUND = Color(0x4C4D4F)
    val TRACK_BORDER = JBColor(Color(0xC9CCD6), Color(0x5A5B5E))

    /**
     * Light in both themes (white in dark ones), which is why selected icons use the light variant
     * and the selected text is dark in both.
     */
    val SELECTED_BACKGROUND = JBColor(Color(0xDFE1E5), Color.WHITE)
    val SELECTED_FOREGROUND = JBColor(Color(0x2B2D30), Color(0x26272A))
  }
}
