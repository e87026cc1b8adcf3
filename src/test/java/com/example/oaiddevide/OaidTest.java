/*
 * Checks that the oaid module yields a 36-character id of lowercase hex and dashes after oaidInit.
 * The same id must come back on a later call and from a second, uninitialised module under the
 * same host, so the value must outlive a single instance.
 */
package com.example.oaiddevide;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.privalix.inputmethod.TestHost;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OaidTest {
    private final TestHost host = new TestHost();

    @After
    public void tearDown() {
        host.stop();
    }

    @Test
    public void getOAIDIsKeptAcrossCallsAndModules() {
        oaid module = host.module(new oaid());
        module.oaidInit();
        String id = module.getOAID();
        assertTrue(id, id.matches("[0-9a-f-]{36}"));
        assertEquals(id, module.getOAID());
        assertEquals(id, host.module(new oaid()).getOAID());
    }
}
