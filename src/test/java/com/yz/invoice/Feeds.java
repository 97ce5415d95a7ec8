package com.yz.invoice;

import android.app.Activity;
import android.os.Looper;
import android.view.View;

import com.yz.invoice.utils.AppConfig;

import feed.FeedServer;

import static org.robolectric.Shadows.shadowOf;

/** Test helper: the feed stand-in for the app, and a wait for a fetch to come back. */
public final class Feeds {

    private Feeds() {
    }

    public static FeedServer serve() throws Exception {
        FeedServer server = new FeedServer();
        AppConfig.feedUrl = server.url();
        return server;
    }

    /** Runs the main looper until the activity's loading view goes. */
    public static void awaitFetch(Activity activity) throws InterruptedException {
        View loading = activity.findViewById(R.id.loading);
        long end = System.nanoTime() + 10_000_000_000L;
        do {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        } while (loading.getVisibility() == View.VISIBLE && System.nanoTime() < end);
    }
}
