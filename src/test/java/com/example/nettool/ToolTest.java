/*
 * Checks the network tool's two callback answers across a table of active-network states, and
 * checks that its settings helper opens the wireless settings screen. Each round sets the shadow
 * ConnectivityManager's active network, clears the host's events, then calls netStateInfo before
 * netConWay. Event 0 is therefore that round's state answer and event 1 its connection-kind
 * answer.
 */
package com.example.nettool;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import com.alibaba.fastjson.JSONObject;
import com.privalix.inputmethod.TestHost;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class ToolTest {
    private final TestHost host = new TestHost();
    private final Tool tool = host.module(new Tool());

    @After
    public void tearDown() {
        host.stop();
    }

    @Test
    public void netStateInfoAndNetConWayAnswerNoneWifiMobile() {
        ConnectivityManager cm = (ConnectivityManager) host.activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // No network, wifi still connecting, wifi connected, then mobile on two radio types.
        NetworkInfo[] networks = {
                null,
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTING, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTING),
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED),
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_HSPA, true, NetworkInfo.State.CONNECTED),
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_LTE, true, NetworkInfo.State.CONNECTED),
        };
        // {netStateInfo code, netConWay code, netConWay msg} for each network above
        Object[][] expected = {{0, 0, "no network"}, {0, 1, "wifi"}, {1, 1, "wifi"}, {1, 2, "mobile"}, {1, 2, "mobile"}};
        // A connecting wifi network answers 0 for the state but 1 "wifi" for the kind. So
        // netStateInfo is expected to look at whether the network is connected, while netConWay
        // looks only at its type.
        for (int i = 0; i < networks.length; i++) {
            shadowOf(cm).setActiveNetworkInfo(networks[i]);
            // Clearing first keeps indexes 0 and 1 pointing at this round's answers.
            host.events.clear();
            tool.netStateInfo(host.callback);
            tool.netConWay(host.callback);
            assertEquals("network " + i, expected[i][0], ((JSONObject) host.events.get(0)).getInteger("code"));
            assertEquals("network " + i, expected[i][1], ((JSONObject) host.events.get(1)).getInteger("code"));
            assertEquals("network " + i, expected[i][2], ((JSONObject) host.events.get(1)).getString("msg"));
        }
    }

    @Test
    public void goSettingPageOpensWirelessSettings() {
        new InitTool().onCreate(host.activity.getApplication()); // the host runs the hook at app start
        // goSettingPage takes no context, so the start-up hook has to run before it.
        tool.goSettingPage();
        assertEquals("android.settings.WIRELESS_SETTINGS", shadowOf(host.activity).getNextStartedActivity().getAction());
    }
}
