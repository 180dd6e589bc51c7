package com.mm.mdata;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * Stand-in for the device-id SDK that no registry serves (see README): the id is a random UUID
 * made once for the install and kept in the app's SharedPreferences.
 */
public class MData {

    private static final String PREFS = "mdata_stub";
    private static final String KEY_MMUID = "mmuid";

    public static synchronized String getMmuid(Context context) {
        SharedPreferences sp = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String id = sp.getString(KEY_MMUID, null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            sp.edit().putString(KEY_MMUID, id).commit();
        }
        return id;
    }
}
