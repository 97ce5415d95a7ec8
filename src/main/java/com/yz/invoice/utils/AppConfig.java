/*
 * Holds app-wide constants and switches shared across screens, plus a helper that reads the
 * installed version code.
 */
package com.yz.invoice.utils;

import android.content.Context;
import android.content.pm.PackageManager;

public class AppConfig {

    public static final boolean DEBUG = false;

    // 鍵盤上的功能鍵文字
    public static final String MONTH_TEXT = "月份";
    public static final String CLEAR_TEXT = "清除";

    // 開獎資料在 Intent 中的鍵
    public static final String INVOICE_DATA_KEY = "invoice_data";

    // 音效開關，存於偏好設定
    public static final String SOUND_KEY = "sound_enabled";
    /**
     * A plain mutable static that starts as false. The preference stored under SOUND_KEY is a
     * separate copy of this setting.
     */
    public static boolean soundEnabled = false;

    // 掃描畫面的提示音與中獎音效
    public static final boolean PLAY_SOUND = true;

    // 財政部統一發票開獎號碼 RSS；可用系統屬性 invoice.feed.url 指向別處
    public static String feedUrl = System.getProperty("invoice.feed.url", "https://invoice.etax.nat.gov.tw/invoice.xml");

    public static int getVersionCode(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // If the package manager cannot find the package, the method returns 0 instead of
            // throwing.
            return 0;
        }
    }
}
