/*
 * Reads and writes the app's private shared preferences file, both through raw boolean keys and as
 * the rating-prompt and upgrade records. Writes use apply, so they take effect in memory at once
 * and reach disk later. The preferences always come from the context given to the constructor.
 */
package com.yz.invoice.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.yz.invoice.storages.EvaluateInfo;
import com.yz.invoice.storages.UpgradeDataInfo;

public class PreferenceUtil {

    private static final String PREFERENCE_NAME = "invoice";
    private static final String EVALUATE_TIME_KEY = "evaluate_enable_time";
    private static final String EVALUATE_ALREADY_KEY = "evaluate_already";
    private static final String EVALUATE_NEVER_KEY = "evaluate_never";
    // 由更新資料寫入的最新版本號
    public static final String UPGRADE_VERSION_KEY = "upgrade_version_code";

    private final SharedPreferences preferences;

    public PreferenceUtil(Context context) {
        preferences = context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
    }

    public boolean getBoolean(String key) {
        // A missing key reads as false.
        return preferences.getBoolean(key, false);
    }

    public void putBoolean(String key, boolean value) {
        preferences.edit().putBoolean(key, value).apply();
    }

    public EvaluateInfo getEvaluateInfo(Context context) {
        EvaluateInfo info = new EvaluateInfo();
        // On a fresh install this reads as enable time 0 with both flags false.
        info.setEnableTime(preferences.getInt(EVALUATE_TIME_KEY, 0));
        info.setAlreadyEvaltate(preferences.getBoolean(EVALUATE_ALREADY_KEY, false));
        info.setNeverEvaltate(preferences.getBoolean(EVALUATE_NEVER_KEY, false));
        return info;
    }

    public void saveEvaluateInfo(Context context, EvaluateInfo info) {
        preferences.edit()
                .putInt(EVALUATE_TIME_KEY, info.getEnableTime())
                .putBoolean(EVALUATE_ALREADY_KEY, info.getAlreadyEvaltate())
                .putBoolean(EVALUATE_NEVER_KEY, info.getNeverEvaltate())
                .apply();
    }

    /**
     * null 表示尚未收到任何更新資料
     */
    public UpgradeDataInfo getUpgradeDataInfo(Context context) {
        // Presence is checked first because getInt cannot tell a stored 0 from a missing key.
        if (!preferences.contains(UPGRADE_VERSION_KEY)) {
            return null;
        }
        return new UpgradeDataInfo(preferences.getInt(UPGRADE_VERSION_KEY, 0));
    }
}
