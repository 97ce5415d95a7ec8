/*
 * Drives the keypad screen under Robolectric. Each test stores the sound preference, starts the
 * activity with the two draw periods from Feeds.awardInfo() in its intent, and presses keys by
 * their labels. It then compares the input line with the award message followed by the typed
 * digits. The tests cover the matching rules of one period, switching to the other period through
 * the month key and its list dialog, a period with no extra numbers, and the speaker menu item,
 * whose state has to outlive a restart.
 */
package com.yz.invoice.activitys;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.os.Vibrator;
import android.view.MenuItem;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.view.menu.MenuBuilder;

import com.yz.invoice.Feeds;
import com.yz.invoice.Keyboards.CircleButtonView;
import com.yz.invoice.R;
import com.yz.invoice.utils.AppConfig;
import com.yz.invoice.utils.PreferenceUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import models.AwardInfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class InvoiceActivityTest {

    /**
     * These are all the keys the type helper can press. A label that none of these ids carries is
     * silently skipped, so a mistyped label shows up only as a wrong assertion.
     */
    private static final int[] KEYS = {R.id.button_0, R.id.button_1, R.id.button_2, R.id.button_3, R.id.button_4,
            R.id.button_5, R.id.button_6, R.id.button_7, R.id.button_8, R.id.button_9, R.id.button_month, R.id.button_clear};

    private ActivityController<InvoiceActivity> controller;
    /**
     * Each test gets a fresh copy, since JUnit builds a new instance per test. A test that changes
     * a period with setPeriod therefore does not affect the others.
     */
    private final AwardInfo draws = Feeds.awardInfo();

    private InvoiceActivity start(boolean sound) {
        // The preference is written before the activity is built, so that setup reads the wanted
        // sound setting.
        new PreferenceUtil(RuntimeEnvironment.getApplication()).putBoolean(AppConfig.SOUND_KEY, sound);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), InvoiceActivity.class);
        intent.putExtra(AppConfig.INVOICE_DATA_KEY, draws);
        controller = Robolectric.buildActivity(InvoiceActivity.class, intent).setup();
        return controller.get();
    }

    /** Presses the keys whose labels are the given texts, one after another. */
    private static String type(InvoiceActivity activity, String... labels) {
        for (String label : labels) {
            // For each label, all keys are scanned rather than looked up by id, so the helper
            // follows whatever text the layout puts on each key. If two keys shared a label, both
            // would be clicked.
            for (int id : KEYS) {
                CircleButtonView key = activity.findViewById(id);
                if (key.getText().toString().equals(label)) {
                    key.performClick();
                }
            }
        }
        // Returns the input line as it stands after the last press, which is what each assertion
        // compares.
        return ((TextView) activity.findViewById(R.id.invoice_input)).getText().toString();
    }

    private static Vibrator vibrator() {
        return (Vibrator) RuntimeEnvironment.getApplication().getSystemService(Vibrator.class);
    }

    @Test
    public void threeDigitsAreCheckedAndAWinVibratesWithSound() {
        InvoiceActivity activity = start(true);

        // 678 ends period 0's first number 12345678. A win should vibrate for 500 ms and, since
        // start(true) turned sound on, play the congratulation sound.
        assertEquals(activity.getString(R.string.default_special_message) + "678", type(activity, "6", "7", "8"));
        assertTrue(shadowOf(vibrator()).isVibrating());
        assertEquals(500, shadowOf(vibrator()).getMilliseconds());
        assertTrue(shadowOf(activity.soundPool).wasResourcePlayed(R.raw.congratulation));
    }

    @Test
    public void eachAwardRuleAndTheKeysBetweenEntries() {
        InvoiceActivity activity = start(false);

        // Each line checks one rule of period 0. 321 ends 87654321, 566 ends 44455566 from the
        // third list, 246 is one of the extra numbers 135,246, and 999 matches nothing.
        assertEquals(activity.getString(R.string.default_special_message_) + "321", type(activity, "3", "2", "1"));
        assertEquals(activity.getString(R.string.default_top_message) + "566", type(activity, "5", "6", "6"));
        assertEquals(activity.getString(R.string.default_six_message) + "246", type(activity, "2", "4", "6"));
        // Sound was off, so none of the wins above may have played the sound.
        assertFalse(shadowOf(activity.soundPool).wasResourcePlayed(R.raw.congratulation));
        assertEquals(activity.getString(R.string.default_no_message) + "999", type(activity, "9", "9", "9"));
        // After a finished three-digit result, the next digit starts a new entry; 4 followed by 0
        // shows that an unfinished entry keeps growing.
        assertEquals("4", type(activity, "4"));
        assertEquals("40", type(activity, "0"));
        assertEquals(activity.getString(R.string.default_input_description), type(activity, "清除"));
        assertEquals("1", type(activity, "1"));
    }

    /** Opens the period list with the month key, checks it shows and picks the given row. */
    private static AlertDialog choosePeriod(InvoiceActivity activity, int index) {
        type(activity, "月份");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        ListView periods = dialog.findViewById(R.id.listView1);
        // performItemClick needs a row view, so the test builds one from the list's own adapter.
        periods.performItemClick(periods.getAdapter().getView(index, null, periods), index, index);
        return dialog;
    }

    @Test
    public void monthKeyChoosesTheOtherPeriod() {
        InvoiceActivity activity = start(false);

        AlertDialog dialog = choosePeriod(activity, 1);

        // Picking a row should dismiss the dialog and put that period's month on screen.
        assertFalse(dialog.isShowing());
        assertEquals("113年7-8月", ((TextView) activity.findViewById(R.id.month)).getText().toString());
        // With period 1 chosen, 777 is its only extra number and 357 ends its first number
        // 24681357.
        assertEquals(activity.getString(R.string.default_six_message) + "777", type(activity, "7", "7", "7"));
        assertEquals(activity.getString(R.string.default_special_message) + "357", type(activity, "3", "5", "7"));
    }

    @Test
    public void aPeriodWithoutSixAwardsHasNoneToMatch() {
        // Period 0 loses its extra numbers (null), so 999 still misses. 777 hits under period 1
        // and misses again after switching back to period 0.
        draws.setPeriod(0, "113年9-10月", "12345678", "87654321", "11122233,44455566,77788899", null);
        InvoiceActivity activity = start(false);
        assertEquals(activity.getString(R.string.default_no_message) + "999", type(activity, "9", "9", "9"));

        choosePeriod(activity, 1);
        assertEquals(activity.getString(R.string.default_six_message) + "777", type(activity, "7", "7", "7"));
        choosePeriod(activity, 0);
        assertEquals(activity.getString(R.string.default_no_message) + "777", type(activity, "7", "7", "7"));
    }

    @Test
    public void speakerTogglesAndSurvivesARestart() {
        InvoiceActivity activity = start(false);
        // The options menu is inflated into a standalone MenuBuilder so the speaker item and its
        // icon can be inspected and selected.
        MenuBuilder menu = new MenuBuilder(activity);
        activity.onCreateOptionsMenu(menu);
        MenuItem speaker = menu.findItem(R.id.speaker);
        assertEquals(R.mipmap.speaker_on, shadowOf(speaker.getIcon()).getCreatedFromResId());

        activity.onOptionsItemSelected(speaker);
        assertTrue(AppConfig.soundEnabled);
        assertEquals(R.mipmap.speaker_off, shadowOf(speaker.getIcon()).getCreatedFromResId());
        // The first activity is torn down and pending main-looper work is run before the rebuild.
        controller.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idle();

        // The static flag is cleared by hand, so a true value after the rebuild can only come from
        // what the toggle stored.
        AppConfig.soundEnabled = false;
        Robolectric.buildActivity(InvoiceActivity.class, activity.getIntent()).setup();
        assertTrue(AppConfig.soundEnabled);
    }
}
