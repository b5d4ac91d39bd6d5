/*
 * Wraps a SoundManager for music, one looping or one-shot ambient voice, and short effects. It
 * remembers the current music and loop paths so that repeat requests are skipped. Effects are
 * throttled by the time of the last request. The constructor preloads six system effects and sets
 * the first volumes. applyVolume later re-reads the settings and applies mute state and levels.
 * onValue maps codes 2, 3 and 4 to pause, resume and release.
 */
package com.cyrodor.android.novel.sound;

import com.cyrodor.android.debug.DebugLog;
import com.cyrodor.android.novel.IntListener;
import com.cyrodor.android.novel.MainLoop;
import com.cyrodor.android.novel.database.model.DataTable;
import com.cyrodor.android.novel.database.model.ConfigTable;
import com.cyrodor.android.sound.SoundManager;

public final class SoundPlayer
  implements IntListener
{
  SoundManager engine;
  String currentSound = null;
  String loopSound = null;
  long lastPlayTime = 0L;
  private String queuedSound;
  private boolean ringerSilent = false;
  ConfigTable settings;

  @Override
  public final void onValue(int cycle)
  {
    try
    {
      // Other codes do nothing, and any exception is logged rather than passed on.
      switch (cycle)
      {
      default:
        return;
      case 2:
        this.engine.pauseAll();
        return;
      case 3:
        this.engine.resumeAll();
        return;
      case 4:
        this.engine.release();
        return;
      }
    }
    catch (Exception e)
    {
      DebugLog.logExceptionDetail("SOUND", "onSystemCycle[" + cycle + "]", e);
    }
  }

  public final void setMusic(String path)
  {
    // The check compares references, so only the same String instance counts as already playing.
    if (path != this.currentSound)
    {
      this.currentSound = path;
      this.engine.playMusic(this.currentSound);
    }
  }

  public final void playVoice(String path, boolean loop)
  {
    // A one-shot voice always plays, after stopping the current ambient. A looping voice is
    // skipped only when it is the remembered loop.
    if ((!loop) || (path != this.loopSound))
    {
      if (loop)
        this.loopSound = path;
      else
        stopVoice();
      this.engine.playAmbient(path, loop);
    }
  }

  public final void setRingerSilent(boolean silent)
  {
    this.ringerSilent = silent;
    // The new ringer state takes effect immediately, because mute is recomputed.
    applyVolume();
  }

  public final void stopVoice()
  {
    this.engine.stopAmbient();
    this.loopSound = null;
  }

  public final void stop()
  {
    fadeOut(0);
  }

  public final void fadeOut(int duration)
  {
    // Does nothing when no music is playing. Clearing currentSound first lets a later setMusic
    // with the same path start again.
    if (this.currentSound != null)
    {
      this.currentSound = null;
      if (duration > 0)
      {
        // lower the music volume in ten steps over duration milliseconds
        int stepDelay = duration / 10;
        // Example: a duration of 1000 gives ten 100 ms steps from 0.9 down to 0.0, which blocks
        // the caller for about a second. An interrupted sleep just moves on to the next step.
        for (int i = 9; i >= 0; i--)
        {
          try
          {
            this.engine.setFadeVolume(i / 10.0F);
            this.engine.applyVolumes();
            Thread.sleep(stepDelay);
          }
          catch (InterruptedException ignored)
          {
          }
        }
        this.engine.stopMusic();
        // Restores full fade volume so the next music is not silent.
        this.engine.setFadeVolume(1.0F);
        return;
      }
      this.engine.stopMusic();
    }
  }

  public final void playEffect(String path)
  {
    long now = System.currentTimeMillis();
    // Requests within 100 ms of the previous one are dropped, but the time still updates. Calls
    // every 50 ms therefore play only the first.
    if (now > 100L + this.lastPlayTime)
    {
      this.engine.playSound(path);
      this.queuedSound = path;
    }
    this.lastPlayTime = now;
  }

  public final void flushQueued()
  {
    if (this.queuedSound != null)
    {
      this.engine.stopSound(this.queuedSound);
      this.queuedSound = null;
      // Resetting the time lets the next effect play at once.
      this.lastPlayTime = 0L;
    }
  }

  public final void applyVolume()
  {
    // Music is muted whenever s_m is set, and while the ringer is silent also when e_m_o_m is set.
    boolean muted = ((this.ringerSilent) && (this.settings.isTrue("e_m_o_m"))) || (this.settings.isTrue("s_m"));
    int masterLevel = DataTable.clamp(this.settings.getInt("s_m_v"), 5, true);
    int musicLevel = DataTable.clamp(this.settings.getInt("s_b_v"), 5, true);
    int sfxLevel = DataTable.clamp(this.settings.getInt("s_s_v"), 5, true);
    this.engine.setMuted(muted);
    // toVolume maps level 5 to 1.0 and level 3 to 0.6.
    this.engine.setMasterVolume(toVolume(masterLevel));
    this.engine.setMusicVolume(toVolume(musicLevel));
    this.engine.setSfxVolume(toVolume(sfxLevel));
    this.engine.applyVolumes();
  }

  private static final float toVolume(int level)
  {
    return 0.2F * level;
  }

  public SoundPlayer(MainLoop loop)
  {
    this.settings = loop.dataStore.settings;
    this.engine = new SoundManager();
    this.engine.loadSound("sys/se/click.ogg");
    this.engine.loadSound("sys/se/cancel.ogg");
    this.engine.loadSound("sys/se/info.ogg");
    this.engine.loadSound("sys/se/fail.ogg");
    this.engine.loadSound("sys/se/scroll.ogg");
    this.engine.loadSound("sys/se/alert.ogg");
    // Unlike applyVolume, the constructor passes the raw settings without DataTable.clamp and
    // leaves the mute state unset.
    this.engine.setMasterVolume(toVolume(this.settings.getInt("s_m_v")));
    this.engine.setMusicVolume(toVolume(this.settings.getInt("s_b_v")));
    this.engine.setSfxVolume(toVolume(this.settings.getInt("s_s_v")));
  }
}
