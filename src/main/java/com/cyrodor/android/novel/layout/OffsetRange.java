/*
 * Turns four stored integers into a position along one axis, measured against a fixed length of
 * 568. horizontalOffset reads offsetX and verticalOffset reads spanY. A zero value centres, and
 * other values pick a stepped offset, position 0 or the axis length minus 568.
 */
package com.cyrodor.android.novel.layout;

import com.cyrodor.android.graphics.PageView;

public final class OffsetRange
{
  private int offsetX = 0;
  private int offsetY = 0;
  private int spanX = 0;
  private int spanY = 0;

  public int horizontalOffset(boolean portrait)
  {
    int i;
    if (portrait)
      i = 320;
    else
      i = PageView.viewWidth;
    // Portrait example: i is 320, so centred is (320 - 568) / 2 = -124, and offsetX of 2 gives 2 *
    // -31 - 124 = -186.
    int centred = (i - 568) / 2;
    // In landscape every nonzero offsetX skips the stepped branch. A negative value then gives 0,
    // and a positive one gives viewWidth - 568.
    if (this.offsetX != 0)
    {
      // small values shift from the centred position in steps of 31
      if (portrait && this.offsetX > -4 && this.offsetX < 4)
        i = this.offsetX * -31 + centred;
      else if (this.offsetX < 0)
        i = 0;
      else
        i -= 568;
    }
    else
    {
      i = centred;
    }
    return i;
  }

  public int verticalOffset(boolean portrait)
  {
    int i;
    if (portrait)
      i = PageView.viewWidth;
    else
      i = 320;
    int centred = (i - 568) / 2;
    // The axes are swapped here: steps apply only in landscape, where i is 320. Portrait uses
    // viewWidth - 568 for positive spanY and 0 for negative.
    if (this.spanY != 0)
    {
      // small values shift from the centred position in steps of 31
      if (!portrait && this.spanY > -4 && this.spanY < 4)
        i = this.spanY * -31 + centred;
      else if (this.spanY < 0)
        i = 0;
      else
        i -= 568;
    }
    else
    {
      i = centred;
    }
    return i;
  }

  OffsetRange(int offsetX, int offsetY, int spanX, int spanY)
  {
    this.offsetX = offsetX;
    this.offsetY = offsetY;
    this.spanX = spanX;
    this.spanY = spanY;
  }
}
