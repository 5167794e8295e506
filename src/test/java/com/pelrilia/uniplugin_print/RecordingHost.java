/*
 * Stands in for the page instance in tests. It makes a Robolectric activity to serve as the
 * Context and wires a PrintModule to itself as the host would. It also queues every HUBERBUY_EVENT
 * so a test can take the events in order.
 */
package com.pelrilia.uniplugin_print;

import static org.junit.Assert.assertNotNull;

import android.app.Activity;

import org.robolectric.Robolectric;

import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import io.dcloud.feature.uniapp.AbsSDKInstance;

/** The tests' page instance over a page Activity: records each HUBERBUY_EVENT. */
class RecordingHost extends AbsSDKInstance {

    final BlockingQueue<Map<String, Object>> events = new LinkedBlockingQueue<>();

    RecordingHost() {
        super(Robolectric.buildActivity(Activity.class).setup().get());
    }

    /** The module as the host creates it. */
    PrintModule module() {
        PrintModule module = new PrintModule();
        module.mUniSDKInstance = this;
        return module;
    }

    @Override
    public void fireGlobalEventCallback(String eventName, Map<String, Object> params) {
        // Other event names are dropped, so next() only ever returns this one.
        if ("HUBERBUY_EVENT".equals(eventName)) {
            events.add(params);
        }
    }

    Map<String, Object> next() throws InterruptedException {
        // Waits up to 5 seconds because events may come from other threads; a timeout fails the
        // test instead of hanging it.
        Map<String, Object> event = events.poll(5, TimeUnit.SECONDS);
        assertNotNull("no HUBERBUY_EVENT", event);
        return event;
    }
}
