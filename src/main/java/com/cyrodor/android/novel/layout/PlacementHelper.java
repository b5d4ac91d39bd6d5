/*
 * Maps a tween's channel number to a slot range and writes it into the tween's rangeStart and
 * rangeEnd, returning true. An unknown channel returns false and leaves the tween unchanged.
 */
package com.cyrodor.android.novel.layout;

import com.cyrodor.android.graphics.Tween;
import com.cyrodor.android.novel.database.condition.Scene;

public final class PlacementHelper
{
  public static final boolean computeSlot(Tween tween, Scene scene)
  {
    // These defaults survive only where a case leaves them. Channel 5 gives 1 to 5, channel 11
    // gives 11 to 28, and channel 6 keeps the end of 5.
    int rangeStart = 11;
    int rangeEnd = 5;
    switch (tween.channel)
    {
    case 1:
      rangeEnd = -1;
      rangeStart = 1;
      break;
    case 2:
      rangeStart = 2;
      rangeEnd = -1;
      break;
    case 3:
      rangeStart = 3;
      rangeEnd = -1;
      break;
    case 4:
      rangeStart = 4;
      rangeEnd = -1;
      break;
    case 5:
      rangeStart = 1;
      break;
    case 6:
      rangeStart = scene.getMaxSlotValue() + 1;
      break;
    case 7:
      rangeStart = 8;
      rangeEnd = -1;
      break;
    case 8:
      rangeEnd = 11;
      rangeStart = 9;
      break;
    case 9:
      rangeStart = 12;
      rangeEnd = 28;
      break;
    case 10:
      rangeStart = 12;
      rangeEnd = 16;
      break;
    case 11:
      rangeEnd = 28;
      break;
    case 12:
      rangeEnd = -1;
      rangeStart = 28;
      break;
    default:
      rangeEnd = -1;
      rangeStart = -1;
      break;
    }
    boolean found;
    if (rangeStart != -1)
    {
      // without an explicit end the range covers a single slot
      int end = rangeEnd == -1 ? rangeStart + 1 : rangeEnd;
      tween.rangeStart = rangeStart;
      tween.rangeEnd = end;
      found = true;
    }
    else
    {
      found = false;
    }
    return found;
  }
}
