package com.github.gzuliyujiang.oaid;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * Plain stand-in for the OAID library: the OAID is the phone maker's service, so here it is a
 * random id made once per install and kept in preferences.
 */
public class DeviceIdentifier {
    public static void register(Application application) {
    }

    public static String getOAID(Context context) {
        SharedPreferences sp = context.getSharedPreferences("oaid", 0);
        String oaid = sp.getString("oaid", null);
        if (oaid == null) {
            oaid = UUID.randomUUID().toString();
            sp.edit().putString("oaid", oaid).commit();
        }
        return oaid;
    }
}
