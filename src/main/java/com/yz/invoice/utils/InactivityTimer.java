/*
 * Finishes the given activity after five minutes without a call to onActivity, using a single
 * delayed task on the main looper. onActivity and onResume restart the countdown, and onPause and
 * shutdown cancel it.
 */
package com.yz.invoice.utils;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

/**
 * 掃描畫面一段時間沒有掃描結果時關閉畫面
 */
public class InactivityTimer {

    private static final long INACTIVITY_DELAY_MS = 5 * 60 * 1000L;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable finishTask;

    public InactivityTimer(final Activity activity) {
        finishTask = new Runnable() {
            @Override
            public void run() {
                activity.finish();
            }
        };
    }

    // 每次掃描後重新計時
    public void onActivity() {
        // Removing the task first keeps only one finish pending, so repeated scans push the
        // deadline back instead of stacking tasks.
        handler.removeCallbacks(finishTask);
        handler.postDelayed(finishTask, INACTIVITY_DELAY_MS);
    }

    public void onPause() {
        handler.removeCallbacks(finishTask);
    }

    public void onResume() {
        onActivity();
    }

    public void shutdown() {
        handler.removeCallbacks(finishTask);
    }
}
