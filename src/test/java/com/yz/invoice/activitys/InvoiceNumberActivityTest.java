package com.yz.invoice.activitys;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.yz.invoice.Feeds;
import com.yz.invoice.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import adapters.AwardAdapter;
import feed.FeedServer;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class InvoiceNumberActivityTest {

    private FeedServer server;

    @Before
    public void setUp() throws Exception {
        server = Feeds.serve();
    }

    @After
    public void tearDown() {
        server.close();
    }

    @Test
    public void startShowsNewestPeriod() throws Exception {
        ActivityController<InvoiceNumberActivity> controller = Robolectric.buildActivity(InvoiceNumberActivity.class).setup();
        InvoiceNumberActivity activity = controller.get();
        Feeds.awaitFetch(activity);
        ListView list = activity.findViewById(R.id.invoice_list);
        assertEquals(9, list.getAdapter().getCount());
        assertEquals("113年9-10月", ((TextView) activity.findViewById(R.id.invoice_first_month)).getText().toString());
    }
}
