/*
 * Forwards each level to android.util.Log only while enabled is true; enabled starts false and is
 * package-private, so only code in com.prinodor.cdn can switch logging on.
 */
package com.prinodor.cdn;

import android.util.Log;

public class CdnLog {
    static boolean enabled;

    public static void d(String tag, String msg) {
        if (enabled) Log.d(tag, msg);
    }

    public static void v(String tag, String msg) {
        if (enabled) Log.v(tag, msg);
    }

    public static void i(String tag, String msg) {
        if (enabled) Log.i(tag, msg);
    }

    public static void w(String tag, String msg) {
        if (enabled) Log.w(tag, msg);
    }

    public static void e(String tag, String msg) {
        if (enabled) Log.e(tag, msg);
    }
}
