/*
 * Start runner of the phone program under Robolectric, the host: builds the launcher (StartActivity,
 * with CCPanelApp as the application, as the manifest declares), draws its screen and writes it as a
 * PNG (system property ccpanel.phoneStartPng, default target/screens/phone-start.png), whose path it
 * prints. Run: mvn -q test -Dtest=PhoneStart
 */
package com.elnelor.mobile.host;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.elnelor.mobile.ccpanel.StartActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhoneStart {
    @Test
    public void start() throws Exception {
        save(Robolectric.buildActivity(StartActivity.class).setup().get(), "ccpanel.phoneStartPng", "target/screens/phone-start.png");
    }

    /** Draws the activity's window into a PNG at the path the property names, and prints it. */
    static void save(Activity activity, String property, String path) throws Exception {
        ShadowLooper.idleMainLooper();
        View screen = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        File png = new File(System.getProperty(property, path)).getAbsoluteFile();
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println(png);
    }
}
