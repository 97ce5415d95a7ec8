/*
 * Plain holder for the rating-prompt state that PreferenceUtil loads and saves: an enable time and
 * two flags, one for already rated and one for never ask again.
 */
package com.yz.invoice.storages;

public class EvaluateInfo {

    /**
     * Stored as an int preference, and it reads as 0 when nothing has been saved.
     */
    private int enableTime;
    private boolean alreadyEvaltate;
    private boolean neverEvaltate;

    public int getEnableTime() {
        return enableTime;
    }

    public void setEnableTime(int enableTime) {
        this.enableTime = enableTime;
    }

    public boolean getAlreadyEvaltate() {
        return alreadyEvaltate;
    }

    public void setAlreadyEvaltate(boolean alreadyEvaltate) {
        this.alreadyEvaltate = alreadyEvaltate;
    }

    public boolean getNeverEvaltate() {
        return neverEvaltate;
    }

    public void setNeverEvaltate(boolean neverEvaltate) {
        this.neverEvaltate = neverEvaltate;
    }
}
