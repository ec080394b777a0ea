/*
 * Test runner of the watch program under Robolectric, the host: a RobolectricTestRunner that takes the
 * package (manifest, launcher, services and their filters, themes) from wear/test_config.properties, which
 * build/android.sh writes for the watch's own manifest and packaged resources, instead of the phone's
 * com/android/tools/test_config.properties.
 */
package com.elnelor.mobile.host;

import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Properties;

public class WatchRunner extends RobolectricTestRunner {
    public WatchRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected Properties getBuildSystemApiProperties() {
        try (InputStream in = WatchRunner.class.getResourceAsStream("/wear/test_config.properties")) {
            Properties properties = new Properties();
            properties.load(in);
            return properties;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
