/*
 * Start runner of the watch program under Robolectric, the host: builds the launcher (WearMainActivity,
 * with the watch program's own manifest and application) on a round watch screen, draws its first screen
 * and writes it as a PNG (system property ccpanel.watchStartPng, default target/screens/watch-start.png),
 * whose path it prints. Run: mvn -q test -Dtest=WatchStart
 */
package com.elnelor.mobile.host;

import com.elnelor.mobile.ccpanel.WearMainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(WatchRunner.class)
@Config(qualifiers = "w227dp-h227dp-round-watch-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WatchStart {
    @Test
    public void start() throws Exception {
        PhoneStart.save(Robolectric.buildActivity(WearMainActivity.class).setup().get(), "ccpanel.watchStartPng", "target/screens/watch-start.png");
    }
}
