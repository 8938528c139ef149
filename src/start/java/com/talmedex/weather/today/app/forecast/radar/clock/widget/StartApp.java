/*
 * Drives the app's first launch under Robolectric inside a JUnit method. It starts the server,
 * confirms the first settings screen and opens MainActivity with the intent that screen started.
 * It then runs the main looper for start.seconds (default 15), prints the visible texts, and draws
 * the decor view into a bitmap that is written as a PNG.
 */
package com.talmedex.weather.today.app.forecast.radar.clock.widget;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import com.talmedex.weather.today.app.forecast.radar.clock.widget.activities.SettingActivity;

import java.io.FileOutputStream;

/**
 * The start command (README): starts the app in Robolectric as the launcher does, against the
 * stand-in server, lets it work, prints what the screen shows and saves it as a PNG
 * (-Dstart.png, default target/start.png). Not a test.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

    @Test
    public void start() throws Exception {
        Host.startServer();
        // As the launcher starts the app: the first settings, confirmed, lead to the main screen.
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        settings.findViewById(R.id.btn_done_setting).performClick();
        // The intent SettingActivity actually started is reused, so MainActivity receives the same
        // extras the app itself set.
        Intent main = Shadows.shadowOf(settings).getNextStartedActivity();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, main).setup().get();
        // The condition is always false, so the looper runs for the full time and the return value
        // is ignored.
        Host.idleUntil(() -> false, Long.getLong("start.seconds", 15) * 1000);
        View screen = activity.getWindow().getDecorView();
        System.out.println("=== The screen shows ===");
        for (String text : Host.visibleTexts(screen)) {
            System.out.println(text);
        }
        // The bitmap matches the decor view's laid-out size, which follows from the 360 by 640 dp
        // xhdpi qualifiers. The NATIVE graphics mode lets draw() produce real pixels.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        String png = System.getProperty("start.png", "target/start.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("=== Saved " + png + " ===");
    }
}
