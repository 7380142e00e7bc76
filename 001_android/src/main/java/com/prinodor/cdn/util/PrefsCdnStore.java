/*
 * Keeps the host list as one comma-joined string in private SharedPreferences, opened once per
 * process from the application context so a passed-in Activity is not held. saveHosts writes ["a",
 * "b"] as "a,b" and getHosts splits it back; an empty list is saved as "", which reads back as
 * empty. apply updates memory at once and disk later, so a getHosts right after saveHosts already
 * sees the new list.
 */
package com.prinodor.cdn.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.prinodor.cdn.SelfCdnStore;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 自身域名列表保存在 SharedPreferences
 */
public class PrefsCdnStore implements SelfCdnStore {
    private static final String PREFS = "yaya_cdn";
    private static final String KEY_HOSTS = "self_hosts";
    private static PrefsCdnStore instance;
    private final SharedPreferences mPrefs;

    private PrefsCdnStore(Context context) {
        mPrefs = context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static synchronized PrefsCdnStore getInstance(Context context) {
        if (instance == null) {
            instance = new PrefsCdnStore(context);
        }
        return instance;
    }

    @Override
    public List<String> getHosts() {
        String saved = mPrefs.getString(KEY_HOSTS, "");
        List<String> hosts = new ArrayList<>();
        if (!TextUtils.isEmpty(saved)) {
            hosts.addAll(Arrays.asList(TextUtils.split(saved, ",")));
        }
        return hosts;
    }

    @Override
    public void saveHosts(List<String> hosts) {
        mPrefs.edit().putString(KEY_HOSTS, TextUtils.join(",", hosts)).apply();
    }
}
