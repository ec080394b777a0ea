/*
 * Stand-in for the buffer through which Google Play services hands changed data items to a
 * WearableListenerService (com.google.android.gms.wearable.DataEventBuffer, an EntityBuffer). The real
 * buffer reads them from a DataHolder, whose Android-built bytecode the JVM's verifier rejects, so under
 * this host the buffer holds the data events it is given: ShadowDataEvents.buffer(events). A test
 * registers it with @Config(shadows = {ShadowDataEvents.class, ShadowDataEvents.Buffer.class},
 * instrumentedPackages = {ShadowDataEvents.ENTITY_BUFFER, ShadowDataEvents.DATA_EVENT_BUFFER}).
 */
package com.elnelor.mobile.host;

import com.google.android.gms.common.data.DataHolder;
import com.google.android.gms.common.data.EntityBuffer;
import com.google.android.gms.wearable.DataEvent;
import com.google.android.gms.wearable.DataEventBuffer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@Implements(value = EntityBuffer.class, isInAndroidSdk = false)
public class ShadowDataEvents {
    public static final String ENTITY_BUFFER = "com.google.android.gms.common.data.EntityBuffer";
    public static final String DATA_EVENT_BUFFER = "com.google.android.gms.wearable.DataEventBuffer";
    final List<Object> entries = new ArrayList<>();

    /** A buffer of these events, as the listener service receives it. */
    public static DataEventBuffer buffer(DataEvent... events) {
        DataEventBuffer buffer = ReflectionHelpers.callConstructor(DataEventBuffer.class,
                ClassParameter.from(DataHolder.class, null));
        ((ShadowDataEvents) Shadow.extract(buffer)).entries.addAll(Arrays.asList(events));
        return buffer;
    }

    @Implementation
    protected int getCount() {
        return entries.size();
    }

    @Implementation
    protected Object get(int position) {
        return entries.get(position);
    }

    @Implements(value = DataEventBuffer.class, isInAndroidSdk = false)
    public static class Buffer extends ShadowDataEvents {
        /**
         * The holder is dropped here, unlike DataEventBuffer, which keeps it and reads its entries
         * from it; so buffer() can pass null.
         */
        @Implementation
        protected void __constructor__(DataHolder holder) {
        }
    }
}
