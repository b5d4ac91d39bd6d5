package com.cyrodor.android.novel.layout;

import com.cyrodor.android.graphics.Measurer;
import com.cyrodor.android.graphics.PageView;
import com.cyrodor.android.graphics.Rect2;
import com.cyrodor.android.input.Element;

import java.util.HashMap;

public final class PositionCalculator
  implements Measurer
{
  public static boolean reversed = false;
  private static HashMap styles = new HashMap();
  private static boolean enabled = false;
  private static OffsetRange current = null;

  /**
   * Mirrors alignment flags while the layout is enabled and not reversed: left 0x2 and right 0x8
   * swap, top 0x4 and bottom 0x10 swap, and the column bit is reflected for the column count in
   * paramInt2.
   */
  private static final int adjustFlags(int paramInt1, int paramInt2)
  {
    int i = paramInt1;
    if (enabled && !reversed)
    {
      // swap left and right
      if ((i & 0x2) != 0)
        i = i ^ 0x2 | 0x8;
      else if ((i & 0x8) != 0)
        i = i ^ 0x8 | 0x2;
      // swap top and bottom
      if ((i & 0x10) != 0)
        i = i ^ 0x10 | 0x4;
      else if ((i & 0x4) != 0)
        i = i ^ 0x4 | 0x10;
      // mirror the column index for the given column count
      if ((paramInt2 & 0x80) != 0)
      {
        // With two columns, column 0 and column 1 (0x20) swap.
        i ^= 0x20;
      }
      else if ((paramInt2 & 0x100) != 0 && (i & 0x20) == 0)
      {
        // With three columns, columns 0 and 2 (0x40) swap and column 1 stays.
        i ^= 0x40;
      }
      else if ((paramInt2 & 0x200) != 0)
      {
        // With four columns, 0 and 3 (0x80) swap and 1 and 2 swap.
        if ((i & 0x20) == 0 && (i & 0x40) == 0)
          i ^= 0x80;
        else
          i = i ^ 0x20 ^ 0x40;
      }
      else if ((paramInt2 & 0x400) != 0)
      {
        // With five columns, 0 and 4 (0x100) swap, 1 and 3 swap, and 2 stays.
        if ((i & 0x20) == 0 && (i & 0x80) == 0)
        {
          if ((i & 0x40) == 0)
            i ^= 0x100;
        }
        else
        {
          i = i ^ 0x20 ^ 0x80;
        }
      }
    }
    return i;
  }

  static final void setEnabled(boolean paramBoolean)
  {
    enabled = paramBoolean;
  }

  public static final void select(int paramInt)
  {
    // A style that was never registered sets current to null, which falls back to centring.
    current = (OffsetRange)styles.get(paramInt);
  }

  public static final void register(int paramInt1, int paramInt2, int paramInt3, int paramInt4, int paramInt5)
  {
    styles.put(paramInt1, new OffsetRange(paramInt2, paramInt3, paramInt4, paramInt5));
  }

  @Override
  public final int measureWidth(int paramInt1, int paramInt2, int paramInt3)
  {
    // paramInt1 of 0 means portrait, which uses a fixed 320-wide layout; other values use the view
    // width.
    int i = 0;
    boolean bool = paramInt1 == 0;
    int j;
    if (bool)
      j = 320;
    else
      j = PageView.viewWidth;
    int k;
    switch (paramInt2)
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
      k = (j - paramInt3) / 2;
      break;
    case 50:
    case 52:
      // For example a view width of 568 gives (568 - 320) / 2 = 124.
      j -= 320;
      k = j / 2;
      break;
    default:
      k = 0;
      break;
    }
    switch (paramInt2)
    {
    case 1:
      if (current != null)
        k = current.horizontalOffset(bool);
      break;
    case 3:
      i = bool ? -90 : -110;
      break;
    case 4:
      i = bool ? 90 : 110;
      break;
    case 11:
    case 12:
    case 13:
      if (!bool)
        i = (PageView.viewWidth - 320) / 2;
      break;
    case 14:
      k = bool ? 320 - paramInt3 : PageView.viewWidth - paramInt3 - 70 - PageView.sideMargin;
      break;
    case 24:
      k = 2;
      break;
    case 25:
      k = (130 - paramInt3) / 2;
      break;
    default:
      break;
    }
    return i + k;
  }

  @Override
  public final int measureWidth(int paramInt, Rect2 paramRect2, Element paramElement)
  {
    boolean bool = paramInt == 0;
    int i = bool ? 320 : 480;
    int j = bool ? 0 : PageView.sideMargin;
    int layout;
    int align;
    int spacing;
    int offset;
    int area;
    if (bool)
    {
      layout = paramElement.height;
      align = adjustFlags(paramElement.rotation, layout);
      offset = paramElement.offsetY;
      spacing = paramElement.flags;
      area = 320;
    }
    else
    {
      layout = paramElement.offsetX;
      align = adjustFlags(paramElement.width, layout);
      offset = paramElement.scalePct;
      spacing = paramElement.dragX;
      area = 480;
    }
    // Flag 0x8000 in landscape spans the whole view and drops the side margin.
    if (!bool && (0x8000 & layout) != 0)
    {
      area = PageView.viewWidth;
      j = 0;
      i = area;
    }
    int shift;
    // Flag 0x8 keeps a 320-wide area and centres it inside the wider width.
    if (!bool && (layout & 0x8) != 0)
    {
      shift = (i - 320) / 2;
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
      // When mirrored, the offset also flips so it moves toward the mirrored edge.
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
      // Centres the rect in its cell, for example a 60-wide rect in the second of three 320/3 =
      // 106 cells gives 106 + 23 = 129.
      int k = column * cell + (cell - paramRect2.width()) / 2;
      int m = (i - area) / 2;
      if ((align & 0x2) != 0)
        k = k - m + spacing;
      else if ((align & 0x8) != 0)
        k = k + m - spacing;
      pos = k + offset;
    }
    else
    {
      // Placement 23 uses a percentage of the area; flag 0x20 anchors to the centre line instead
      // of the edge.
      pos = paramElement.index == 23 ? paramElement.dragY * area / 100
          : (align & 0x2) != 0 ? (layout & 0x20) != 0 ? area / 2 - paramRect2.width() - offset : offset
          : (align & 0x8) != 0 ? (layout & 0x20) != 0 ? area / 2 + offset : area - paramRect2.width() - offset
          : (area - paramRect2.width()) / 2;
    }
    return pos + shift + j;
  }

  @Override
  public final int measureHeight(int paramInt1, int paramInt2, int paramInt3)
  {
    int i = 0;
    boolean bool = paramInt1 == 0;
    int j;
    if (paramInt1 == 0)
      j = PageView.viewWidth;
    else
      j = 320;
    int k;
    switch (paramInt2)
    {
    case 1:
      if (current == null)
      {
        k = (PageView.viewWidth - paramInt3) / 2;
        if (!bool)
          i = -20 - PageView.sideMargin;
        break;
      }
      k = current.verticalOffset(bool);
      break;
    case 2:
    case 3:
    case 4:
    case 5:
      if (paramInt3 >= 568)
      {
        k = (PageView.viewWidth - paramInt3) / 2;
        if (!bool)
          i = -20 - PageView.sideMargin;
        break;
      }
      k = bool ? PageView.sideMargin : -20;
      break;
    case 10:
    case 12:
    case 13:
      k = bool ? PageView.viewWidth - 108 - 76 - PageView.sideMargin : 262;
      if (paramInt2 == 10)
        i = -42;
      break;
    case 11:
      if (bool)
      {
        k = (PageView.viewWidth - 320) / 2;
        break;
      }
      // falls through
    default:
      k = 0;
      break;
    case 14:
      k = bool ? PageView.viewWidth - paramInt3 - 76 - PageView.sideMargin : 320 - paramInt3;
      break;
    case 24:
      k = 2;
      break;
    case 25:
      k = (130 - paramInt3) / 2;
      break;
    case 30:
    case 60:
      k = (j - paramInt3) / 2;
      break;
    case 31:
      k = j - paramInt3 - (bool ? (PageView.viewWidth - 320) / 2 : 0);
      break;
    case 40:
      k = 0;
      break;
    case 41:
      k = bool ? PageView.viewWidth - paramInt3 : 320 - paramInt3;
      break;
    case 50:
    case 51:
    case 52:
      j -= 320;
      k = j / 2;
      if (paramInt2 == 51)
        i = 47;
      break;
    }
    return k + i;
  }

  @Override
  public final int measureHeight(int paramInt, Rect2 paramRect2, Element paramElement)
  {
    boolean bool = paramInt == 0;
    int i = bool ? 480 : 320;
    int j = bool ? PageView.sideMargin : 0;
    int offset;
    int layout;
    int align;
    int area;
    int spacing;
    if (bool)
    {
      align = paramElement.rotation;
      layout = paramElement.height;
      area = 480;
      offset = paramElement.originX;
      spacing = paramElement.flags;
    }
    else
    {
      align = paramElement.width;
      layout = paramElement.offsetX;
      area = 320;
      offset = paramElement.originTarget;
      spacing = paramElement.dragX;
    }
    if (bool && (0x8000 & layout) != 0)
    {
      area = PageView.viewWidth;
      j = 0;
      i = area;
    }
    int shift;
    if (bool && (layout & 0x8) != 0)
    {
      shift = (i - 320) / 2;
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
    if ((layout & 0x4) != 0)
      i -= 20;
    else if ((layout & 0x2) != 0)
      i -= 60;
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
      int row = 0;
      if ((align & 0x200) != 0)
        row = 1;
      else if ((align & 0x800) != 0)
        row = 2;
      else if ((align & 0x1000) != 0)
        row = 3;
      else if ((align & 0x2000) != 0)
        row = 4;
      int k = row * cell + (cell - paramRect2.height()) / 2;
      int m = (i - area) / 2;
      if ((align & 0x4) != 0)
        k = k - m + spacing;
      else if ((align & 0x10) != 0)
        k = k + m - spacing;
      pos = k + offset;
    }
    else
    {
      switch (paramElement.index)
      {
      case 22:
      {
        // Placement 22 indents by 20 for each layer below 5, never less than 20; layers above 3
        // narrow the spacing by one per layer, down to 0, and layers 2 and 3 widen it.
        shift = (bool ? (PageView.viewWidth - 320) / 2 + shift : shift) + (6 - paramElement.layer - 1) * 20;
        if (shift < 20)
          shift = 20;
        int k = 3 - paramElement.layer;
        if (k < 0)
        {
          spacing = k + spacing;
          if (spacing < 0)
            spacing = 0;
        }
        else
        {
          switch (paramElement.layer)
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
        // Adds the position and spacing of every ancestor in the same mode, so siblings stack
        // downward.
        for (Element localElement = paramElement.parent; localElement != null; localElement = localElement.parent)
        {
          if (localElement.mode == paramElement.mode)
            shift += localElement.posY + spacing;
        }
        break;
      default:
        break;
      }
      pos = paramElement.index == 23 ? paramElement.count * area / 100
          : (align & 0x4) != 0 ? (layout & 0x40) != 0 ? area / 2 - paramRect2.height() - offset : offset
          : (align & 0x10) != 0 ? (layout & 0x40) != 0 ? area / 2 + offset : area - paramRect2.height() - offset
          : (area - paramRect2.height()) / 2;
    }
    return pos + shift + j;
  }
}
