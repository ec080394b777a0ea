/*
 * Start runner of the watch program under Robolectric, the host: builds the launcher (WearMainActivity,
 * with CCWearApp as the application) on a round watch screen, draws its first screen and writes it as a
 * PNG (system property ccpanel.watchStartPng, default target/screens/watch-start.png), whose path it
 * prints. Run: mvn -q test -Dtest=WatchStart
 */
package com.elnelor.mobile.host;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.elnelor.mobile.ccpanel.CCWearApp;
import com.elnelor.mobile.ccpanel.WearMainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
@Config(application = CCWearApp.class, qualifiers = "w227dp-h227dp-round-watch-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WatchStart {
    @Test
    public void start() throws Exception {
        WearMainActivity activity = Robolectric.buildActivity(WearMainActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        View screen = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        File png = new File(System.getProperty("ccpanel.watchStartPng", "target/screens/watch-start.png")).getAbsoluteFile();
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println(png);
    }
}
