/*
 * Checks how UpgradeTask turns a draw-results RSS feed into AwardInfo, and that a cancelled run
 * never reports. The item and parse helpers wrap prize paragraphs in a full RSS channel and hand
 * it to UpgradeTask.parse as UTF-8 bytes, so each case only states titles and descriptions.
 * AwardInfo index 0 is the first item in the feed and index 1 the second. The last test needs the
 * feed from Feeds.serve and runs the Robolectric main looper by hand.
 */
package tasks;

import android.os.Looper;

import com.yz.invoice.Feeds;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import feed.FeedServer;
import models.AwardInfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class UpgradeTaskTest {

    private static String item(String title, String description) {
        // CDATA keeps the description's p tags as text, so they do not nest as XML elements inside
        // the item.
        return "<item><title><![CDATA[" + title + "]]></title><link><![CDATA[x]]></link><description><![CDATA["
                + description + "]]></description><pubDate>x</pubDate></item>";
    }

    private static AwardInfo parse(String... items) throws Exception {
        String rss = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><rss><channel><title>x</title><link>x</link>"
                + "<description>x</description><language>zh-tw</language>"
                + String.join("", items) + "</channel></rss>";
        return UpgradeTask.parse(new ByteArrayInputStream(rss.getBytes(StandardCharsets.UTF_8)));
    }

    /**
     * The test reads the 特獎 value 22222222 through getSpecialNumber, not the 特別獎 one.
     */
    private static final String FULL = "<p>特別獎：11111111</p><p>特獎：22222222</p>"
            + "<p>頭獎：33333333、44444444、55555555</p>";

    @Test
    public void periodsAreNormalisedAndExtraSixthPrizeIsOptional() throws Exception {
        AwardInfo info = parse(item("113年 11~12月", FULL), item("113年 03~04月", FULL + "<p>增開六獎：123、456</p>"));

        // Worked example: "113年 03~04月" loses the space and the leading zero, and ~ becomes -,
        // giving "113年3-4月".
        assertEquals("113年11-12月", info.getMonth(0));
        assertEquals("113年3-4月", info.getMonth(1));
        assertEquals("22222222", info.getSpecialNumber(0));
        assertEquals("33333333,44444444,55555555", info.getTopNumbers(0));
        // A period with no 增開六獎 gives an empty string, not null, and 、-separated numbers come back
        // comma-joined.
        assertEquals("", info.getAddSixNumbers(0));
        assertEquals("123,456", info.getAddSixNumbers(1));
    }

    @Test
    public void aFeedWithoutTwoFullPeriodsIsRejected() throws Exception {
        assertNull(parse(item("113年 01~02月", FULL)));
        // The second period has no 特獎 and only one 頭獎, so the whole feed is rejected.
        assertNull(parse(item("113年 01~02月", FULL), item("113年 03~04月", "<p>特別獎：11111111</p><p>頭獎：33333333</p>")));
        // A title not in period form rejects the feed even though both items carry full prizes.
        assertNull(parse(item("最新消息", FULL), item("113年 03~04月", FULL)));
    }

    @Test
    public void aCancelledTaskNeverCallsBack() throws Exception {
        List<Boolean> results = new ArrayList<>();
        UpgradeTask task = new UpgradeTask(new UpgradeTask.UpgradeCallback() {
            @Override
            public void onUpgradeResult(boolean result, AwardInfo info) {
                results.add(result);
            }
        });
        try (FeedServer server = Feeds.serve()) {
            task.start();
            task.cancel();
            Thread.sleep(500);
            // Sleeping first lets the fetch finish, and idling lets any callback posted to the
            // main looper run, so the empty list shows that cancel suppressed it.
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(results.isEmpty());

            task.start();
            Feeds.await(() -> !results.isEmpty());
            // Exactly one true shows that the restart reports and the cancelled run added nothing
            // late.
            assertEquals(List.of(true), results);
        }
    }
}
