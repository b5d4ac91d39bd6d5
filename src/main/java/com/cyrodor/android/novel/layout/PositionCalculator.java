/*
 * Computes screen x and y positions for the Measurer interface, in portrait when mode is 0 and in
 * landscape otherwise. It works either from a placement code and a size, or from an Element's
 * flags and a Bounds. Shared static state holds OffsetRange entries registered by id and the one
 * chosen by select. That entry is used by placement 1. An enabled flag, set through setEnabled,
 * and the public reversed flag together decide whether alignments are mirrored and offsets
 * negated.
 */
package com.cyrodor.android.novel.layout;

import com.cyrodor.android.graphics.Measurer;
import com.cyrodor.android.graphics.PageView;
import com.cyrodor.android.graphics.Bounds;
import com.cyrodor.android.input.Element;

import java.util.HashMap;

public final class PositionCalculator
  implements Measurer
{
  /**
   * When true, mirroring and offset negation stay off even if enabled is set.
   */
  public static boolean reversed = false;
  private static HashMap styles = new HashMap();
  private static boolean enabled = false;
  private static OffsetRange current = null;

  /**
   * Mirrors alignment flags while the layout is enabled and not reversed: left 0x2 and right 0x8
   * swap, top 0x4 and bottom 0x10 swap, and the column bit is reflected for the column count in
   * layout.
   */
  private static final int adjustFlags(int align, int layout)
  {
    int result = align;
    if (enabled && !reversed)
    {
      // swap left and right
      if ((result & 0x2) != 0)
        result = result ^ 0x2 | 0x8;
      else if ((result & 0x8) != 0)
        result = result ^ 0x8 | 0x2;
      // swap top and bottom
      if ((result & 0x10) != 0)
        result = result ^ 0x10 | 0x4;
      else if ((result & 0x4) != 0)
        result = result ^ 0x4 | 0x10;
      // mirror the column index for the given column count
      if ((layout & 0x80) != 0)
      {
        // Two columns: toggling 0x20 swaps column 0 and column 1.
        result ^= 0x20;
      }
      else if ((layout & 0x100) != 0 && (result & 0x20) == 0)
      {
        // Three columns: column 0 and column 2 (0x40) swap, and the middle column (0x20) stays.
        result ^= 0x40;
      }
      else if ((layout & 0x200) != 0)
      {
        // Four columns: column 0 and column 3 (0x80) swap through 0x80, and columns 1 and 2 swap
        // by toggling both 0x20 and 0x40.
        if ((result & 0x20) == 0 && (result & 0x40) == 0)
          result ^= 0x80;
        else
          result = result ^ 0x20 ^ 0x40;
      }
      else if ((layout & 0x400) != 0)
      {
        // Five columns: column 0 and column 4 (0x100) swap, column 2 (0x40) stays, and columns 1
        // and 3 swap.
        if ((result & 0x20) == 0 && (result & 0x80) == 0)
        {
          if ((result & 0x40) == 0)
            result ^= 0x100;
        }
        else
        {
          result = result ^ 0x20 ^ 0x80;
        }
      }
    }
    return result;
  }

  static final void setEnabled(boolean enable)
  {
    enabled = enable;
  }

  public static final void select(int id)
  {
    // An id that was never registered sets current to null, and placement 1 then falls back to its
    // centred value.
    current = (OffsetRange)styles.get(id);
  }

  public static final void register(int id, int offsetX, int offsetY, int spanX, int spanY)
  {
    // Registering an id again replaces its earlier range.
    styles.put(id, new OffsetRange(offsetX, offsetY, spanX, spanY));
  }

  @Override
  public final int measureWidth(int mode, int placement, int width)
  {
    // mode of 0 means portrait, which uses a fixed 320-wide layout; other values use the view
    // width.
    int extra = 0;
    boolean portrait = mode == 0;
    int area;
    if (portrait)
      area = 320;
    else
      area = PageView.viewWidth;
    int pos;
    // The first switch sets a base position and the second adjusts it. Example: landscape with
    // viewWidth 800, width 200 and placement 3 gives (800 - 200) / 2 = 300, then extra -110, so
    // 190.
    switch (placement)
    {
    case 1:
    case 2:
    case 3:
    case 4:
    case 5:
    case 30:
    case 31:
    case 40:
    case 41:
    case 51:
    case 60:
      pos = (area - width) / 2;
      break;
    case 50:
    case 52:
      // Placements 50 and 52 ignore the width. In portrait the area drops to 0, so the position is
      // 0.
      area -= 320;
      pos = area / 2;
      break;
    default:
      pos = 0;
      break;
    }
    switch (placement)
    {
    case 1:
      if (current != null)
        pos = current.horizontalOffset(portrait);
      break;
    case 3:
      extra = portrait ? -90 : -110;
      break;
    case 4:
      extra = portrait ? 90 : 110;
      break;
    case 11:
    case 12:
    case 13:
      if (!portrait)
        extra = (PageView.viewWidth - 320) / 2;
      break;
    case 14:
      // Right-aligns the width. Landscape also keeps 70 plus the side margin clear of the right
      // edge.
      pos = portrait ? 320 - width : PageView.viewWidth - width - 70 - PageView.sideMargin;
      break;
    case 24:
      pos = 2;
      break;
    case 25:
      pos = (130 - width) / 2;
      break;
    default:
      break;
    }
    return extra + pos;
  }

  @Override
  public final int measureWidth(int mode, Bounds bounds, Element element)
  {
    // Portrait reads layout, alignment, offset and spacing from height, rotation, offsetY and
    // flags. Landscape reads them from offsetX, width, scalePct and dragX, and both branches
    // mirror the alignment through adjustFlags.
    boolean portrait = mode == 0;
    int extent = portrait ? 320 : 480;
    int margin = portrait ? 0 : PageView.sideMargin;
    int layout;
    int align;
    int spacing;
    int offset;
    int area;
    if (portrait)
    {
      layout = element.height;
      align = adjustFlags(element.rotation, layout);
      offset = element.offsetY;
      spacing = element.flags;
      area = 320;
    }
    else
    {
      layout = element.offsetX;
      align = adjustFlags(element.width, layout);
      offset = element.scalePct;
      spacing = element.dragX;
      area = 480;
    }
    // Layout bit 0x8000 in landscape uses the full view width with no side margin.
    if (!portrait && (0x8000 & layout) != 0)
    {
      area = PageView.viewWidth;
      margin = 0;
      extent = area;
    }
    int shift;
    if (!portrait && (layout & 0x8) != 0)
    {
      // Centres a 320-wide area within the extent. For example, an extent of 480 gives a shift of
      // 80.
      shift = (extent - 320) / 2;
      area = 320;
    }
    else
    {
      shift = 0;
    }
    // width of one column when the area is split into 2 to 5 columns
    int cell;
    if ((layout & 0x80) != 0)
      cell = area / 2;
    else if ((layout & 0x100) != 0)
      cell = area / 3;
    else if ((layout & 0x200) != 0)
      cell = area / 4;
    else if ((layout & 0x400) != 0)
      cell = area / 5;
    else
      cell = 0;
    int pos;
    if (cell != 0)
    {
      // Mirrored layouts push the element the other way from its column.
      if (enabled && !reversed)
        offset *= -1;
      int column;
      if ((align & 0x20) != 0)
        column = 1;
      else if ((align & 0x40) != 0)
        column = 2;
      else if ((align & 0x80) != 0)
        column = 3;
      else if ((align & 0x100) != 0)
        column = 4;
      else
        column = 0;
      // Example: an area of 480 split into 3 columns gives cell 160. Column 2 with a width of 100
      // then starts at 2 * 160 + (160 - 100) / 2 = 350.
      int start = column * cell + (cell - bounds.width()) / 2;
      // The inset is nonzero only when the area is narrower than the extent. With 0x8 in
      // landscape, (480 - 320) / 2 = 80, so edge alignment reaches past the area toward the
      // extent's edge, then moves back by spacing.
      int inset = (extent - area) / 2;
      if ((align & 0x2) != 0)
        start = start - inset + spacing;
      else if ((align & 0x8) != 0)
        start = start + inset - spacing;
      pos = start + offset;
    }
    else
    {
      // Index 23 places by dragY as a percent of the area. Left alignment measures offset from the
      // left edge, or with 0x20 ends at the middle. Right alignment mirrors this, and no alignment
      // centres. Example: an area of 320, width 100, right alignment and offset 10 give 210.
      pos = element.index == 23 ? element.dragY * area / 100
          : (align & 0x2) != 0 ? (layout & 0x20) != 0 ? area / 2 - bounds.width() - offset : offset
          : (align & 0x8) != 0 ? (layout & 0x20) != 0 ? area / 2 + offset : area - bounds.width() - offset
          : (area - bounds.width()) / 2;
    }
    // The margin is the side margin only in landscape without 0x8000.
    return pos + shift + margin;
  }

  @Override
  public final int measureHeight(int mode, int placement, int height)
  {
    int extra = 0;
    boolean portrait = mode == 0;
    int area;
    // The axes are swapped compared with measureWidth: portrait measures against viewWidth,
    // landscape against 320.
    if (mode == 0)
      area = PageView.viewWidth;
    else
      area = 320;
    int pos;
    switch (placement)
    {
    case 1:
      if (current == null)
      {
        // With no range selected, the height is centred in viewWidth, and landscape also moves it
        // up by 20 plus the side margin.
        pos = (PageView.viewWidth - height) / 2;
        if (!portrait)
          extra = -20 - PageView.sideMargin;
        break;
      }
      pos = current.verticalOffset(portrait);
      break;
    case 2:
    case 3:
    case 4:
    case 5:
      // A height of 568 or more is centred like placement 1. Smaller heights are pinned to the
      // side margin in portrait or to -20 in landscape.
      if (height >= 568)
      {
        pos = (PageView.viewWidth - height) / 2;
        if (!portrait)
          extra = -20 - PageView.sideMargin;
        break;
      }
      pos = portrait ? PageView.sideMargin : -20;
      break;
    case 10:
    case 12:
    case 13:
      // Placements 10, 12 and 13 share this position, and placement 10 sits 42 higher.
      pos = portrait ? PageView.viewWidth - 108 - 76 - PageView.sideMargin : 262;
      if (placement == 10)
        extra = -42;
      break;
    case 11:
      if (portrait)
      {
        // Only portrait uses this centring; landscape falls through to 0.
        pos = (PageView.viewWidth - 320) / 2;
        break;
      }
      // falls through
    default:
      pos = 0;
      break;
    case 14:
      pos = portrait ? PageView.viewWidth - height - 76 - PageView.sideMargin : 320 - height;
      break;
    case 24:
      pos = 2;
      break;
    case 25:
      pos = (130 - height) / 2;
      break;
    case 30:
    case 60:
      pos = (area - height) / 2;
      break;
    case 31:
      // Bottom-aligns the height. Portrait also lifts it by half of the view width beyond 320.
      pos = area - height - (portrait ? (PageView.viewWidth - 320) / 2 : 0);
      break;
    case 40:
      pos = 0;
      break;
    case 41:
      pos = portrait ? PageView.viewWidth - height : 320 - height;
      break;
    case 50:
    case 51:
    case 52:
      // Placement 51 is the only one of these three that adds 47.
      area -= 320;
      pos = area / 2;
      if (placement == 51)
        extra = 47;
      break;
    }
    return pos + extra;
  }

  @Override
  public final int measureHeight(int mode, Bounds bounds, Element element)
  {
    // Alignment here comes straight from the element, without adjustFlags. Portrait reads
    // rotation, height, originX and flags, and landscape reads width, offsetX, originTarget and
    // dragX.
    boolean portrait = mode == 0;
    int extent = portrait ? 480 : 320;
    int margin = portrait ? PageView.sideMargin : 0;
    int offset;
    int layout;
    int align;
    int area;
    int spacing;
    if (portrait)
    {
      align = element.rotation;
      layout = element.height;
      area = 480;
      offset = element.originX;
      spacing = element.flags;
    }
    else
    {
      align = element.width;
      layout = element.offsetX;
      area = 320;
      offset = element.originTarget;
      spacing = element.dragX;
    }
    if (portrait && (0x8000 & layout) != 0)
    {
      area = PageView.viewWidth;
      margin = 0;
      extent = area;
    }
    int shift;
    // Only the first matching bit applies. 0x4, 0x2 and 0x10 shrink the area by 20, 60 or 120 and
    // shift it down by 20.
    if (portrait && (layout & 0x8) != 0)
    {
      shift = (extent - 320) / 2;
      area = 320;
    }
    else if ((layout & 0x4) != 0)
    {
      area -= 20;
      shift = 20;
    }
    else if ((layout & 0x2) != 0)
    {
      area -= 60;
      shift = 20;
    }
    else if ((layout & 0x10) != 0)
    {
      area -= 120;
      shift = 20;
    }
    else
    {
      shift = 0;
    }
    // The extent shrinks only for 0x4 and 0x2, so their inset is 0. With 0x10 in landscape, (320 -
    // 200) / 2 gives an inset of 60.
    if ((layout & 0x4) != 0)
      extent -= 20;
    else if ((layout & 0x2) != 0)
      extent -= 60;
    // height of one row when the area is split into 2 to 5 rows
    int cell;
    if ((layout & 0x800) != 0)
      cell = area / 2;
    else if ((layout & 0x1000) != 0)
      cell = area / 3;
    else if ((layout & 0x2000) != 0)
      cell = area / 4;
    else if ((layout & 0x4000) != 0)
      cell = area / 5;
    else
      cell = 0;
    int pos;
    if (cell != 0)
    {
      if (enabled && !reversed)
        offset *= -1;
      // Row bits are 0x200 for row 1, 0x800 for row 2, 0x1000 for row 3 and 0x2000 for row 4;
      // anything else is row 0.
      int row = 0;
      if ((align & 0x200) != 0)
        row = 1;
      else if ((align & 0x800) != 0)
        row = 2;
      else if ((align & 0x1000) != 0)
        row = 3;
      else if ((align & 0x2000) != 0)
        row = 4;
      // Example: an area of 300 in 3 rows gives cell 100. Row 1 with a height of 40 starts at 100
      // + 30 = 130.
      int start = row * cell + (cell - bounds.height()) / 2;
      int inset = (extent - area) / 2;
      if ((align & 0x4) != 0)
        start = start - inset + spacing;
      else if ((align & 0x10) != 0)
        start = start + inset - spacing;
      pos = start + offset;
    }
    else
    {
      switch (element.index)
      {
      case 22:
      {
        // Each layer below 5 adds 20, so layer 3 adds 40, and the result is never below 20.
        shift = (portrait ? (PageView.viewWidth - 320) / 2 + shift : shift) + (6 - element.layer - 1) * 20;
        if (shift < 20)
          shift = 20;
        // Layers above 3 lower spacing by their distance above 3, floored at 0. Layer 2 triples
        // spacing, layer 3 doubles it, and layers 0 and 1 keep it.
        int layerDelta = 3 - element.layer;
        if (layerDelta < 0)
        {
          spacing = layerDelta + spacing;
          if (spacing < 0)
            spacing = 0;
        }
        else
        {
          switch (element.layer)
          {
          case 2:
            spacing *= 3;
            break;
          case 3:
            spacing *= 2;
            break;
          default:
            break;
          }
        }
      }
      // falls through: stack below the earlier elements of the same mode
      case 21:
        // Each ancestor with the same mode adds its posY plus spacing, so the element sits below
        // them. Entering at index 21 skips the layer adjustments.
        for (Element ancestor = element.parent; ancestor != null; ancestor = ancestor.parent)
        {
          if (ancestor.mode == element.mode)
            shift += ancestor.posY + spacing;
        }
        break;
      default:
        break;
      }
      // Index 23 places by count as a percent of the area. The other cases mirror measureWidth,
      // using bit 0x40 for the half-area variant.
      pos = element.index == 23 ? element.count * area / 100
          : (align & 0x4) != 0 ? (layout & 0x40) != 0 ? area / 2 - bounds.height() - offset : offset
          : (align & 0x10) != 0 ? (layout & 0x40) != 0 ? area / 2 + offset : area - bounds.height() - offset
          : (area - bounds.height()) / 2;
    }
    return pos + shift + margin;
  }
}
