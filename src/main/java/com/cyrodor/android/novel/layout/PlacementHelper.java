package com.cyrodor.android.novel.layout;

import com.cyrodor.android.graphics.Tween;
import com.cyrodor.android.novel.database.condition.Scene;

public final class PlacementHelper
{
  /**
   * Fills the tween's slot range from its channel, with rangeEnd exclusive; returns false and
   * leaves the tween unchanged for an unknown channel.
   */
  public static final boolean computeSlot(Tween paramTween, Scene paramScene)
  {
    int j = 11;
    int i = 5;
    switch (paramTween.channel)
    {
    case 1:
      i = -1;
      j = 1;
      break;
    case 2:
      j = 2;
      i = -1;
      break;
    case 3:
      j = 3;
      i = -1;
      break;
    case 4:
      j = 4;
      i = -1;
      break;
    case 5:
      j = 1;
      break;
    case 6:
      // Channel 6 starts one past the highest slot in the scene and runs up to 5, so the range is
      // empty when that value is 5 or more.
      j = paramScene.getMaxSlotValue() + 1;
      break;
    case 7:
      j = 8;
      i = -1;
      break;
    case 8:
      i = 11;
      j = 9;
      break;
    case 9:
      j = 12;
      i = 28;
      break;
    case 10:
      j = 12;
      i = 16;
      break;
    case 11:
      i = 28;
      break;
    case 12:
      i = -1;
      j = 28;
      break;
    default:
      i = -1;
      j = -1;
      break;
    }
    boolean bool;
    if (j != -1)
    {
      // without an explicit end the range covers a single slot
      int k = i == -1 ? j + 1 : i;
      paramTween.rangeStart = j;
      paramTween.rangeEnd = k;
      bool = true;
    }
    else
    {
      bool = false;
    }
    return bool;
  }
}
