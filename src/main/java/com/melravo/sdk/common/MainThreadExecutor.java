package com.melravo.sdk.common;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs tasks on the main thread: each call posts to the main looper, so the caller returns at once.
 */
public class MainThreadExecutor {
    private static final Handler HANDLER = new Handler(Looper.getMainLooper());

    public static void post(Runnable task) {
        HANDLER.post(task);
    }

    public static void execute(Runnable task) {
        HANDLER.post(task);
    }

    public static void execute(long delayMillis, Runnable task) {
        HANDLER.postDelayed(task, delayMillis);
    }

    public static void postDelayed(long delayMillis, Runnable task) {
        HANDLER.postDelayed(task, delayMillis);
    }

    public static void runOnMainThread(Runnable task) {
        HANDLER.post(task);
    }
}
