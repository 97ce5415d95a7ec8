/*
 * Renders the launcher activity under Robolectric with native graphics, inside a try block that
 * keeps the local feed open until the screenshot is written. The steps run in order: build and set
 * up the activity, wait for its fetch, read the views, then draw the window.
 */
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.yz.invoice.Feeds;
import com.yz.invoice.R;
import com.yz.invoice.activitys.InvoiceNumberActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

import feed.FeedServer;
import models.AwardItem;

/**
 * The start: Robolectric is the phone. Opens the launcher screen against the feed stand-in, waits
 * for the fetch, prints what the screen shows and saves it as target/main-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        try (FeedServer server = Feeds.serve()) {
            InvoiceNumberActivity activity = Robolectric.buildActivity(InvoiceNumberActivity.class).setup().get();
            Feeds.awaitFetch(activity);
            System.out.println("期別: " + ((TextView) activity.findViewById(R.id.invoice_first_month)).getText()
                    + " | " + ((TextView) activity.findViewById(R.id.invoice_second_month)).getText());
            System.out.println("顯示: " + ((TextView) activity.findViewById(R.id.title_month)).getText());
            ListAdapter awards = ((ListView) activity.findViewById(R.id.invoice_list)).getAdapter();
            // With no adapter set, the loop prints no rows.
            for (int i = 0; awards != null && i < awards.getCount(); i++) {
                AwardItem item = (AwardItem) awards.getItem(i);
                System.out.println(item.getTitle() + " " + item.getPrize() + " "
                        + ("NULL".equals(item.getNumber()) ? "" : item.getNumber().replace('\n', ' ')));
            }
            View screen = activity.getWindow().getDecorView();
            // The bitmap takes the decor view's laid-out size, and Android's createBitmap throws
            // if either size is zero.
            Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
            screen.draw(new Canvas(bitmap));
            // FileOutputStream creates no folders, so target must already exist.
            try (FileOutputStream out = new FileOutputStream("target/main-screen.png")) {
                // PNG is lossless, so the quality value 100 has no effect.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("畫面: target/main-screen.png");
        }
    }
}
