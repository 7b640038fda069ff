package com.melravo.sdk.mediation;

import android.app.Activity;
import android.os.Looper;

import com.melravo.sdk.common.Config;

import org.robolectric.Robolectric;
import org.robolectric.Shadows;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;
import java.util.function.UnaryOperator;

import backend.BackendStandIn;

/**
 * Test fixture: the back-end stand-in in this process, serving a copy of stubs/backend/data whose
 * demo instructions a test may rewrite, and the SDK pointed at it in test mode.
 */
public class PamTestSupport {
    public final BackendStandIn backend;
    public final Activity activity;

    public PamTestSupport() {
        this(UnaryOperator.identity());
    }

    /**
     * edit rewrites the text of demo.json before it is served.
     */
    public PamTestSupport(UnaryOperator<String> edit) {
        try {
            File data = Files.createTempDirectory("pam-data").toFile();
            for (File file : new File("stubs/backend/data").listFiles()) {
                String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
                Files.write(new File(data, file.getName()).toPath(),
                        (file.getName().equals("demo.json") ? edit.apply(text) : text).getBytes(StandardCharsets.UTF_8));
            }
            backend = BackendStandIn.start(0, data);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        Config.testMode = true;
        Config.serverUrl = backend.baseUrl();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    public void stop() {
        Pam.destroyForTesting();
        backend.stop();
    }

    /**
     * Idles the main looper, its clock moving with real time, until the condition holds; fails
     * after 30 seconds.
     */
    public static void idleUntil(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("Timed out waiting for " + what);
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            // The looper's clock moves with real time, so delayed main-thread tasks come due.
            Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
    }
}
