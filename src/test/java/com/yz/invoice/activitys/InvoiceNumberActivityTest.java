/*
 * Exercises the main draw-list screen against a local feed server, which setUp starts and points
 * AppConfig.feedUrl at. start() builds the activity and runs the looper until its loading view is
 * no longer visible, so assertions see a finished fetch. The tests cover the loading state, the
 * nine award rows, switching between the two month buttons, refresh success and failure, and
 * handing the draws to the keypad screen. They also cover the upgrade and rating dialogs driven by
 * values in the "invoice" shared preferences, and the double back press that exits.
 */
package com.yz.invoice.activitys;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.yz.invoice.Feeds;
import com.yz.invoice.R;
import com.yz.invoice.utils.AppConfig;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.net.InetAddress;
import java.net.ServerSocket;

import feed.FeedServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class InvoiceNumberActivityTest {

    private FeedServer server;

    @Before
    public void setUp() throws Exception {
        // A fresh server starts before each test. Tests that need a failing fetch close it early.
        server = Feeds.serve();
    }

    @After
    public void tearDown() {
        server.close();
    }

    private InvoiceNumberActivity start() throws Exception {
        // Feeds.awaitFetch gives up after ten seconds, so a fetch that never ends shows up as a
        // failed assertion instead of a hang.
        InvoiceNumberActivity activity = Robolectric.buildActivity(InvoiceNumberActivity.class).setup().get();
        Feeds.awaitFetch(activity);
        return activity;
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static View row(InvoiceNumberActivity activity, int position) {
        ListView list = activity.findViewById(R.id.invoice_list);
        // Builds a row view straight from the list's adapter, so rows outside the visible area can
        // be checked as well.
        return list.getAdapter().getView(position, null, list);
    }

    private static SharedPreferences preferences() {
        // Writing to this preference file before start() is how the upgrade and rating tests steer
        // the screen.
        return RuntimeEnvironment.getApplication().getSharedPreferences("invoice", Context.MODE_PRIVATE);
    }

    @Test
    public void startShowsBothMonthsAndTheNewestAwards() throws Exception {
        // This loopback socket has a backlog of one and never accepts, so the fetch stays pending
        // and the screen can be caught in its loading state. The try block closes it before the
        // real server URL is restored.
        try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            AppConfig.feedUrl = "http://127.0.0.1:" + silent.getLocalPort() + "/invoice.xml";
            InvoiceNumberActivity waiting = Robolectric.buildActivity(InvoiceNumberActivity.class).setup().get();
            assertEquals(View.VISIBLE, waiting.findViewById(R.id.loading).getVisibility());
            assertEquals(View.GONE, waiting.findViewById(R.id.invoice_list).getVisibility());
        }
        AppConfig.feedUrl = server.url();
        InvoiceNumberActivity activity = start();

        assertEquals(View.GONE, activity.findViewById(R.id.loading).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.invoice_list).getVisibility());
        assertEquals("113年9-10月", text(activity.getWindow().getDecorView(), R.id.invoice_first_month));
        assertEquals("113年7-8月", text(activity.getWindow().getDecorView(), R.id.invoice_second_month));
        assertEquals("113年9-10月", text(activity.getWindow().getDecorView(), R.id.title_month));
        // Period 0 yields nine rows. Row 0 holds the first number and row 1 the second. Row 2
        // holds the three third-list numbers joined by line breaks, and row 3 the extra numbers.
        // From row 4 on come rules with no number of their own, whose number view is hidden.
        assertEquals(9, ((ListView) activity.findViewById(R.id.invoice_list)).getAdapter().getCount());
        assertEquals("特別獎", text(row(activity, 0), R.id.award_title));
        assertEquals("12345678", text(row(activity, 0), R.id.award_number));
        assertEquals("87654321", text(row(activity, 1), R.id.award_number));
        assertEquals("11122233\n44455566\n77788899", text(row(activity, 2), R.id.award_number));
        assertEquals("135\n246", text(row(activity, 3), R.id.award_number));
        assertEquals("二獎", text(row(activity, 4), R.id.award_title));
        assertEquals(View.GONE, row(activity, 4).findViewById(R.id.award_number).getVisibility());
        assertEquals("2百", text(row(activity, 8), R.id.award_prize));
    }

    @Test
    public void monthButtonsSwitchAndRefreshKeepsTheMonth() throws Exception {
        InvoiceNumberActivity activity = start();
        TextView first = activity.findViewById(R.id.invoice_first_month);
        TextView second = activity.findViewById(R.id.invoice_second_month);

        // Switching to the second month swaps the rows to period 1's numbers and moves the pressed
        // background to that button.
        second.performClick();
        assertEquals("113年7-8月", text(activity.getWindow().getDecorView(), R.id.title_month));
        assertEquals("24681357", text(row(activity, 0), R.id.award_number));
        assertEquals("777", text(row(activity, 3), R.id.award_number));
        assertEquals(R.drawable.month_background_button_press, shadowOf(second.getBackground()).getCreatedFromResId());
        assertEquals(R.drawable.month_background_button_unpress, shadowOf(first.getBackground()).getCreatedFromResId());

        // A refresh has to keep the chosen period rather than jump back to the newest one.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.update));
        Feeds.awaitFetch(activity);
        assertEquals("更新完成", ShadowToast.getTextOfLatestToast());
        assertEquals("113年7-8月", text(activity.getWindow().getDecorView(), R.id.title_month));

        first.performClick();
        assertEquals("12345678", text(row(activity, 0), R.id.award_number));
        assertEquals(R.drawable.month_background_button_press, shadowOf(first.getBackground()).getCreatedFromResId());
    }

    @Test
    public void failedUpdateHidesSpinnerAndKeepsContentHidden() throws Exception {
        InvoiceNumberActivity activity = start();
        // Closing the server after the first fetch makes the refresh fail. That should hide the
        // spinner, the list and the title together and show the failure toast.
        server.close();

        activity.onOptionsItemSelected(new RoboMenuItem(R.id.update));
        Feeds.awaitFetch(activity);

        assertEquals(View.GONE, activity.findViewById(R.id.loading).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.invoice_list).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.layout_title).getVisibility());
        assertEquals("更新失敗", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void redeemOpensTheKeypadWithTheDrawData() throws Exception {
        InvoiceNumberActivity activity = start();

        activity.onOptionsItemSelected(new RoboMenuItem(R.id.redeem));
        // The redeem item starts the keypad for a result. Building the keypad from that same
        // intent proves the draws travel inside it.
        Intent intent = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(InvoiceActivity.class.getName(), intent.getComponent().getClassName());
        InvoiceActivity keypad = Robolectric.buildActivity(InvoiceActivity.class, intent).setup().get();
        assertEquals("113年9-10月", text(keypad.getWindow().getDecorView(), R.id.month));

        // Returning RESULT_OK should make the screen try to show an interstitial ad. In the test
        // this is seen only through the log line under the tag "TAG", as no ad is loaded.
        shadowOf(activity).receiveResult(intent, InvoiceActivity.RESULT_OK, null);
        boolean triedInterstitial = false;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("TAG")) {
            triedInterstitial |= item.msg.equals("The interstitial ad wasn't ready yet.");
        }
        assertTrue(triedInterstitial);
    }

    @Test
    public void redeemWithoutDataOnlyToasts() throws Exception {
        // The server is closed before start, so no draws are ever loaded; redeem can then only
        // toast and must start nothing.
        server.close();
        InvoiceNumberActivity activity = start();

        activity.onOptionsItemSelected(new RoboMenuItem(R.id.redeem));

        assertEquals(activity.getString(R.string.update_error_message), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void upgradeDialogShowsForAnotherVersion() throws Exception {
        // Stores a version code one above the installed one. That should raise the upgrade dialog,
        // whose positive button opens the store page for the package.
        preferences().edit().putInt("upgrade_version_code", AppConfig.getVersionCode(RuntimeEnvironment.getApplication()) + 1).commit();

        InvoiceNumberActivity activity = start();

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("版本更新", shadowOf(dialog).getTitle().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals("market://details?id=com.yz.invoice", store.getDataString());
    }

    @Test
    public void ratingDialogShowsOnceTheCounterReachesTen() throws Exception {
        // With the counter at 9, the first start only raises it to 10 and shows nothing. The
        // second start finds 10 and shows the rating dialog.
        preferences().edit().putInt("evaluate_enable_time", 9).commit();

        start();
        // Robolectric resets the latest-dialog record between tests, so null here means this start
        // showed no dialog.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(10, preferences().getInt("evaluate_enable_time", 0));

        start();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("給我們評分", shadowOf(dialog).getTitle().toString());
        // The negative button should set evaluate_never and leave the counter at 10.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(preferences().getBoolean("evaluate_never", false));
        assertEquals(10, preferences().getInt("evaluate_enable_time", 0));
    }

    @Test
    public void backTwiceWithinTwoSecondsFinishes() throws Exception {
        InvoiceNumberActivity activity = start();

        activity.onBackPressed();
        assertEquals(activity.getString(R.string.exit_app), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());

        // After more than two seconds the next press counts as a first press again, so only the
        // third, quick press finishes the activity.
        Thread.sleep(2100);
        activity.onBackPressed();
        assertFalse(activity.isFinishing());

        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }
}
