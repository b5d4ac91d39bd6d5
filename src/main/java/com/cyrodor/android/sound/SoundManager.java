/*
 * Plays music and ambient tracks on two MediaPlayers and short effects through one SoundPool, all
 * loaded from assets via AssetDatabase. Each volume is master times a per-channel level, times
 * fade for music only, and is forced to 0 when muted. The setters only store values, which take
 * effect on the next play or on applyVolumes. pauseAll records which players it paused so that
 * resumeAll restarts just those, and after release the manager is done.
 */
package com.cyrodor.android.sound;

import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;

import com.cyrodor.android.database.AssetDatabase;

import java.io.IOException;
import java.util.HashMap;

public final class SoundManager {
    private MediaPlayer musicPlayer = new MediaPlayer();
    private MediaPlayer ambientPlayer = new MediaPlayer();
    /**
     * At most 8 effects sound at once, on the music stream.
     */
    private SoundPool soundPool = new SoundPool(8, AudioManager.STREAM_MUSIC, 0);
    /**
     * soundIds maps an asset name to the sample id from loadSound; streams maps it to the stream
     * id of its last playSound.
     */
    private HashMap soundIds = new HashMap();
    private HashMap streams = new HashMap();
    /**
     * Only pauseAll sets these, and the stop methods clear them so resumeAll does not restart a
     * stopped player.
     */
    private boolean musicPaused = false, ambientPaused = false;
    private float masterVolume = 1.0f;
    private float musicVol = 1.0f;
    private float sfxVol = 1.0f;
    private boolean muted = false;
    /**
     * Music-only multiplier: master 0.8, music 0.5 and fade 0.5 give 0.2.
     */
    private float fade = 1.0f;

    /**
     * Only a playing player is stopped and reset; a paused or idle one is left as it is.
     * Illegal-state errors are ignored.
     */
    private final void stopPlayer(MediaPlayer mp) {
        try {
            if (mp.isPlaying()) {
                mp.stop();
                mp.reset();
            }
        } catch (IllegalStateException e) {
        }
    }

    private final void startPlayer(MediaPlayer mp, String assetName, boolean loop, float vol) {
        AssetFileDescriptor afd = null;
        try {
            // Stop and reset bring the player back to idle, which setDataSource requires whether
            // the player was playing, paused or finished.
            if (mp.isPlaying()) {
                mp.stop();
            }
            mp.reset();
            afd = AssetDatabase.openAssetFd(assetName);
            mp.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            // The music stream, the same stream the SoundPool uses.
            mp.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mp.setLooping(loop);
            // prepare() is synchronous and loads the data before start(); any failure is logged
            // and the player is left unstarted.
            mp.prepare();
            mp.setVolume(vol, vol);
            mp.start();
        } catch (Exception ex) {
            com.cyrodor.android.debug.DebugLog.logException("SOUND", ex);
        } finally {
            // The descriptor may be closed once setDataSource returns, so it is closed here
            // whether setup worked or not.
            if (afd != null) {
                try {
                    afd.close();
                } catch (IOException e) {
                }
            }
        }
    }

    public final void applyVolumes() {
        float vol = calculateMusicVolume();
        float sfxV = computeSfxVolume();
        this.musicPlayer.setVolume(vol, vol);
        // The ambient player follows the effects volume, not the music volume.
        this.ambientPlayer.setVolume(sfxV, sfxV);
    }

    public final void setMasterVolume(float v) {
        this.masterVolume = v;
    }

    public final void playMusic(String assetName) {
        startPlayer(this.musicPlayer, assetName, true, calculateMusicVolume());
    }

    public final void playAmbient(String assetName, boolean loop) {
        startPlayer(this.ambientPlayer, assetName, loop, computeSfxVolume());
    }

    public final void setMuted(boolean muted) {
        this.muted = muted;
    }

    public final float calculateMusicVolume() {
        return this.muted ? 0.0f : this.masterVolume * this.musicVol * this.fade;
    }

    public final void setMusicVolume(float v) {
        this.musicVol = v;
    }

    public final void loadSound(String assetName) {
        AssetFileDescriptor afd = null;
        try {
            afd = AssetDatabase.openAssetFd(assetName);
            // Samples are keyed by asset name; loading the same name again replaces the stored id
            // with a new sample.
            this.soundIds.put(assetName, Integer.valueOf(this.soundPool.load(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength(), 1)));
        } catch (Exception ex) {
            com.cyrodor.android.debug.DebugLog.logException("SOUND", ex);
        } finally {
            if (afd != null) {
                try {
                    afd.close();
                } catch (IOException e) {
                }
            }
        }
    }

    public final float computeSfxVolume() {
        return this.muted ? 0.0f : this.masterVolume * this.sfxVol;
    }

    public final void setSfxVolume(float v) {
        this.sfxVol = v;
    }

    public final void playSound(String assetName) {
        try {
            // A name that was never loaded yields null here, and the failure is caught and logged.
            int id = ((Integer) this.soundIds.get(assetName)).intValue();
            float v = computeSfxVolume();
            // Priority 1, no loop, normal playback rate.
            // The stream id that play() returns is kept for stopSound().
            this.streams.put(assetName, Integer.valueOf(this.soundPool.play(id, v, v, 1, 0, 1.0f)));
        } catch (Exception ex) {
            com.cyrodor.android.debug.DebugLog.logException("SOUND", ex);
        }
    }

    public final void stopMusic() {
        stopPlayer(this.musicPlayer);
        this.musicPaused = false;
    }

    public final void setFadeVolume(float f) {
        this.fade = f;
    }

    public final void stopSound(String assetName) {
        try {
            // stop() takes the stream id returned by the last play() of this name.
            this.soundPool.stop(((Integer) this.streams.get(assetName)).intValue());
        } catch (Exception ex) {
            com.cyrodor.android.debug.DebugLog.logException("SOUND", ex);
        }
    }

    public final void stopAmbient() {
        stopPlayer(this.ambientPlayer);
        this.ambientPaused = false;
    }

    public final void pauseAll() {
        try {
            // Only a playing player is paused and flagged.
            if (this.musicPlayer.isPlaying()) {
                this.musicPlayer.pause();
                this.musicPaused = true;
            }
            if (this.ambientPlayer.isPlaying()) {
                this.ambientPlayer.pause();
                this.ambientPaused = true;
            }
        } catch (IllegalStateException e) {
        }
    }

    public final void resumeAll() {
        try {
            if (this.musicPaused) {
                // Restarts only the players that pauseAll paused; illegal-state errors are
                // ignored.
                this.musicPlayer.start();
                this.musicPaused = false;
            }
            if (this.ambientPaused) {
                this.ambientPlayer.start();
                this.ambientPaused = false;
            }
        } catch (IllegalStateException e) {
        }
    }

    /**
     * Players are stopped before release, and the SoundPool is released with its samples. The
     * manager must not be used afterwards.
     */
    public final void release() {
        stopMusic();
        stopAmbient();
        this.musicPlayer.release();
        this.ambientPlayer.release();
        this.soundPool.release();
    }
}
