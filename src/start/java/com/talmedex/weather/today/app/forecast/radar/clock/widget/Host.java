/*
 * Static helpers that run the app under Robolectric. startServer sets the weather.server system
 * property to the string StandInServer.start() returns. idleUntil drives the main looper in short
 * steps until a condition holds or time runs out. visibleTexts walks a view tree and collects the
 * text that is shown.
 */
package com.talmedex.weather.today.app.forecast.radar.clock.widget;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Shadows;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import weatherserver.StandInServer;

/** The device's part under Robolectric, shared by the start command and the tests. */
public final class Host {

    private Host() {
    }

    /** Starts the stand-in server on loopback and points the app at it. */
    public static void startServer() throws java.io.IOException {
        System.setProperty("weather.server", StandInServer.start());
    }

    /** Runs the main looper while background work (network, jobs) completes, until done or timeout. */
    public static boolean idleUntil(BooleanSupplier done, long timeoutMillis) {
        // The deadline is kept in nanoseconds, so a 10000 ms timeout ends 10^10 ns after now.
        long end = System.nanoTime() + timeoutMillis * 1_000_000L;
        while (true) {
            // Each pass first runs all tasks queued on the main looper and then tests the
            // condition. A timeout of 0 with a condition already true therefore runs exactly one
            // pass and returns true. A condition that never holds runs until the deadline and
            // returns false.
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return true;
            }
            if (System.nanoTime() > end) {
                return false;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return false;
            }
        }
    }

    /** The texts of the visible TextViews under a view, in layout order. */
    public static List<String> visibleTexts(View view) {
        List<String> texts = new ArrayList<>();
        collect(view, texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        // A view that is not VISIBLE is skipped together with its whole subtree. Empty texts are
        // left out, and children are visited depth-first in child order.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), texts);
            }
        }
    }
}
