/*
 * Gives feedback on a scan by playing a short beep and vibrating. The tone generator is created
 * lazily on the first beep and kept until close releases it, and a beep after close creates a new
 * one. Both methods are synchronized on the instance, so close cannot release the generator in the
 * middle of a beep.
 */
package com.yz.invoice.utils;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Vibrator;

/**
 * 掃描到 QR code 時發出提示音並震動
 */
public class BeepVibrator {

    private static final int BEEP_MS = 150;
    private static final long VIBRATE_MS = 200L;

    private final Activity activity;
    private ToneGenerator toneGenerator;

    public BeepVibrator(Activity activity) {
        this.activity = activity;
        // Routes the hardware volume keys to the music stream, which is the same stream the beep
        // plays on.
        activity.setVolumeControlStream(AudioManager.STREAM_MUSIC);
    }

    public synchronized void playBeepSoundAndVibrate() {
        if (AppConfig.PLAY_SOUND) {
            if (toneGenerator == null) {
                toneGenerator = new ToneGenerator(AudioManager.STREAM_MUSIC, ToneGenerator.MAX_VOLUME);
            }
            toneGenerator.startTone(ToneGenerator.TONE_PROP_BEEP, BEEP_MS);
        }
        Vibrator vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
        // Vibration runs whether or not the beep is enabled.
        vibrator.vibrate(VIBRATE_MS);
    }

    public synchronized void close() {
        if (toneGenerator != null) {
            toneGenerator.release();
            toneGenerator = null;
        }
    }
}
