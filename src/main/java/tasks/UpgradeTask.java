/*
 * Downloads the draw-results feed on a new background thread, parses the first two items into an
 * AwardInfo and reports the outcome on the main thread. A generation counter ties each result to
 * its start call: start and cancel both increase it, and a result is delivered only if no later
 * start or cancel has happened. Any fetch or parse failure is logged and reported as false with
 * null info.
 */
package tasks;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.Xml;

import com.yz.invoice.utils.AppConfig;

import org.xmlpull.v1.XmlPullParser;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import models.AwardInfo;

/**
 * 在背景讀取財政部開獎號碼 RSS，解析最新兩期後於主執行緒回呼
 */
public class UpgradeTask {

    private static final String TAG = "UpgradeTask";

    // 期別，如 "113年 01~02月"、"113年01-02月" 或 "113年1-2月"
    private static final Pattern PERIOD = Pattern.compile("(\\d+)年\\s*0?(\\d+)[-~]0?(\\d+)月");

    public interface UpgradeCallback {
        void onUpgradeResult(boolean result, AwardInfo info);
    }

    private final UpgradeCallback callback;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    // 每次 start 或 cancel 都會遞增，只有最後一次 start 的結果會回呼
    private volatile int generation = 0;

    public UpgradeTask(UpgradeCallback callback) {
        this.callback = callback;
    }

    public void start() {
        // Captures this run's number for the check in the posted callback.
        final int run = ++generation;
        new Thread(new Runnable() {
            @Override
            public void run() {
                AwardInfo info = null;
                try {
                    info = fetch();
                } catch (Exception e) {
                    Log.w(TAG, "fetch failed", e);
                }
                final AwardInfo result = info;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The check runs on the main thread, so a cancel or a newer start made
                        // before this point suppresses the callback.
                        if (run == generation) {
                            callback.onUpgradeResult(result != null, result);
                        }
                    }
                });
            }
        }).start();
    }

    public void cancel() {
        generation++;
    }

    private AwardInfo fetch() throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(AppConfig.feedUrl).openConnection();
        // Ten-second connect and read limits stop a stalled server from holding the thread
        // indefinitely. A timeout surfaces as an exception and is reported as a false result.
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(10000);
        try (InputStream in = connection.getInputStream()) {
            return parse(in);
        } finally {
            connection.disconnect();
        }
    }

    /**
     * 解析 RSS：每個 item 為一期，title 為期別，description 依獎別列出號碼。
     * 不足兩期或缺少特別獎、特獎、頭獎時回傳 null。
     */
    static AwardInfo parse(InputStream in) throws Exception {
        XmlPullParser parser = Xml.newPullParser();
        parser.setInput(in, "UTF-8");
        List<String[]> items = new ArrayList<>();
        String title = null, description = null, tag = null;
        // Tracks the most recently opened tag, so text is assigned only to a title or description.
        // Any end tag clears it, so whitespace after a closing tag is not taken.
        for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
            if (event == XmlPullParser.START_TAG) {
                tag = parser.getName();
                if ("item".equals(tag)) {
                    // Resetting at the start of each item discards a channel-level title read
                    // before the first item.
                    title = null;
                    description = null;
                }
            } else if (event == XmlPullParser.TEXT && tag != null) {
                // If a tag's text arrives in several TEXT events, only the last piece is kept.
                if ("title".equals(tag)) title = parser.getText();
                else if ("description".equals(tag)) description = parser.getText();
            } else if (event == XmlPullParser.END_TAG) {
                tag = null;
                // Items missing either part are skipped, so later items move up in the list.
                if ("item".equals(parser.getName()) && title != null && description != null) {
                    items.add(new String[]{title, description});
                }
            }
        }
        // Only the first two complete items are used, in feed order, as index 0 and index 1.
        if (items.size() < 2) {
            return null;
        }
        AwardInfo info = new AwardInfo();
        for (int index = 0; index < 2; index++) {
            Matcher period = PERIOD.matcher(items.get(index)[0]);
            String text = items.get(index)[1];
            String special = numbers(text, "特別獎");
            String grand = numbers(text, "特獎");
            String top = numbers(text, "頭獎");
            // A missing required prize, or a title without a period, rejects the whole feed.
            if (!period.find() || special.isEmpty() || grand.isEmpty() || top.isEmpty()) {
                return null;
            }
            // Rebuilds the period without leading zeros, so 113年01-02月 becomes 113年1-2月. The extra
            // sixth-prize numbers may be an empty string.
            info.setPeriod(index, period.group(1) + "年" + period.group(2) + "-" + period.group(3) + "月",
                    special, grand, top, numbers(text, "增開六獎"));
        }
        return info;
    }

    // 取出獎別名稱後的號碼，以逗號連接；沒有該獎別時為空字串
    private static String numbers(String text, String name) {
        // Matches the prize name, then a full-width or half-width colon, then a run of digits,
        // separators and whitespace. Only the first occurrence is used.
        Matcher matcher = Pattern.compile(name + "[：:]\\s*([0-9、,，\\s]+)").matcher(text);
        if (!matcher.find()) {
            return "";
        }
        // Splits on any run of non-digits and joins the parts with commas. For example,
        // 特別獎：12345678、 87654321 gives 12345678,87654321.
        return String.join(",", matcher.group(1).trim().split("[^0-9]+"));
    }
}
