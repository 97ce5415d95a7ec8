package com.yz.invoice;

import android.app.Activity;
import android.os.Looper;
import android.view.View;

import com.yz.invoice.utils.AppConfig;

import java.util.function.BooleanSupplier;

import feed.FeedServer;
import models.AwardInfo;

import static org.robolectric.Shadows.shadowOf;

/** Test helper: the feed stand-in for the app, its draws, and waits on the main looper. */
public final class Feeds {

    private Feeds() {
    }

    public static FeedServer serve() throws Exception {
        FeedServer server = new FeedServer();
        AppConfig.feedUrl = server.url();
        return server;
    }

    /** The two periods of stubs/feed/invoice.xml. */
    public static AwardInfo awardInfo() {
        AwardInfo info = new AwardInfo();
        info.setPeriod(0, "113年9-10月", "12345678", "87654321", "11122233,44455566,77788899", "135,246");
        info.setPeriod(1, "113年7-8月", "24681357", "13572468", "10293847,56473829,91827364", "777");
        return info;
    }

    /** Runs the main looper until done holds, for ten seconds at most. */
    public static void await(BooleanSupplier done) throws InterruptedException {
        long end = System.nanoTime() + 10_000_000_000L;
        do {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        } while (!done.getAsBoolean() && System.nanoTime() < end);
    }

    /** Runs the main looper until the activity's loading view goes. */
    public static void awaitFetch(Activity activity) throws InterruptedException {
        View loading = activity.findViewById(R.id.loading);
        await(() -> loading.getVisibility() != View.VISIBLE);
    }
}
