/*
 * A single Robolectric test checks that init on a host-bound Main answers code 0. It also checks
 * that init stores the exact JSON text of its config under value in the data preferences.
 */
package com.privalix.inputmethod;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Context;

import com.alibaba.fastjson.JSONObject;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainTest {
    private final TestHost host = new TestHost();

    @After
    public void tearDown() {
        host.stop();
    }

    @Test
    public void initSavesConfigAndAnswersCodeZero() {
        Main main = host.module(new Main());
        JSONObject config = host.config("member-token");
        main.init(config, host.callback);
        JSONObject init = host.event("init");
        assertNotNull(init);
        assertEquals(0, (int) init.getInteger("code"));
        assertEquals(config.toJSONString(), host.activity.getSharedPreferences("data", Context.MODE_PRIVATE).getString("value", null));
        // Closed inside the test, because this class keeps no field that tearDown could close.
        main.close();
    }
}
