/*
 * Immutable carrier for a version code that PreferenceUtil reads from preferences and
 * UpgradeDialog shows.
 */
package com.yz.invoice.storages;

public class UpgradeDataInfo {

    private final int currentVrsionCode;

    public UpgradeDataInfo(int currentVrsionCode) {
        this.currentVrsionCode = currentVrsionCode;
    }

    public int getCurrentVrsionCode() {
        return currentVrsionCode;
    }
}
