/*
 * Tests the QR scanning screen end to end under Robolectric with native graphics. Before each test
 * the host gets a back camera, a light sensor and a battery level. open() starts the activity with
 * both draw periods, fires the preview surface callbacks and waits for the capture handler or an
 * error dialog. A code reaches the screen in one of three ways: a synthetic preview frame pushed
 * through the shadow camera, a PNG served by the Gallery provider after an album pick, or a direct
 * call to handleDecodeResult. Assertions read the winner dialog text, the latest toast, played
 * sounds, the torch state and timing. The dialog and toast shadows are reset between scans so each
 * wait sees only the newest result.
 */
package com.yz.invoice.activitys;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.yz.invoice.Feeds;
import com.yz.invoice.R;
import com.yz.invoice.utils.AppConfig;
import com.yz.invoice.view.ZoomImageView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;

import a4.ScanResult;
import a5.CameraManager;
import feed.FeedServer;
import models.AwardInfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class QRCodeScanActivityTest {

    /** The host's media store: one picked image, by file path or, with no path, by its content. */
    public static class Gallery extends ContentProvider {
        /**
         * Set by pick before each registration. It is static because Robolectric creates the
         * provider instance itself.
         */
        static File image;
        /**
         * When false, the DATA column is null, so the screen gets no file path and must read the
         * picture through openFile.
         */
        static boolean withPath;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Returns one row with only the DATA column, whatever URI, projection or selection was
            // asked for.
            MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.Images.Media.DATA});
            cursor.addRow(new Object[]{withPath ? image.getPath() : null});
            return cursor;
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws java.io.FileNotFoundException {
            // Serves the same file read-only for any URI.
            return ParcelFileDescriptor.open(image, ParcelFileDescriptor.MODE_READ_ONLY);
        }

        @Override
        public String getType(Uri uri) {
            return "image/png";
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    private final Context app = RuntimeEnvironment.getApplication();
    private ActivityController<QRCodeScanActivity> controller;
    private QRCodeScanActivity activity;
    /**
     * Each test gets its own copy, so a setPeriod change in one test stays local to it.
     */
    private final AwardInfo draws = Feeds.awardInfo();

    @Before
    public void phoneWithCamera() {
        // Registers a single back-facing camera at id 0 for the camera manager to open. tearDown
        // clears it so cameras do not pile up across tests.
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, back);
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        // The torch test needs a light sensor that events can be sent through.
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_LIGHT));
        // Reports a battery capacity of 80 percent to any code that reads it.
        shadowOf((BatteryManager) app.getSystemService(Context.BATTERY_SERVICE)).setIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY, 80);
    }

    @After
    public void tearDown() {
        ShadowCamera.clearCameraInfo();
    }

    /** Opens the scan screen, lets the host create its surface and waits for the camera. */
    private QRCodeScanActivity open(boolean permitted) throws Exception {
        if (permitted) {
            // Permission is granted only when asked for. Otherwise open() exercises the runtime
            // request path.
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        }
        Intent intent = new Intent(app, QRCodeScanActivity.class).putExtra(AppConfig.INVOICE_DATA_KEY, draws);
        controller = Robolectric.buildActivity(QRCodeScanActivity.class, intent).setup();
        activity = controller.get();
        SurfaceView surface = activity.findViewById(R.id.capture_preview);
        // Robolectric creates no real surface, so the registered holder callbacks are fired by
        // hand to let the screen start the camera.
        for (SurfaceHolder.Callback callback : shadowOf(surface).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(surface.getHolder());
        }
        // Runs the main looper until either the capture handler exists or an error dialog has
        // appeared. After ten seconds the wait simply ends.
        Feeds.await(() -> activity.getCaptureHandler() != null || ShadowAlertDialog.getLatestAlertDialog() != null);
        return activity;
    }

    private static BitMatrix qr(String text, int size) throws Exception {
        return new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size, size);
    }

    /** Shows the camera a preview frame with the code inside the scan box, as the sensor delivers it. */
    private void showCamera(String text) throws Exception {
        CameraManager cameraManager = activity.getCameraManager();
        int width = cameraManager.getCameraResolution().x, height = cameraManager.getCameraResolution().y;
        Rect crop = activity.getCropRect();
        // The code is sized to the shorter side of the crop rect, so it fits wholly inside the
        // scan box.
        BitMatrix code = qr(text, Math.min(crop.width(), crop.height()));
        // The buffer holds width*height luminance bytes followed by half as many chroma bytes.
        // Only the luminance part is filled; the chroma bytes stay zero.
        byte[] frame = new byte[width * height * 3 / 2];
        for (int x = 0; x < width; x++) {
            for (int y = 0; y < height; y++) {
                // the frame is landscape; the screen shows it turned a quarter clockwise
                int px = height - 1 - y - crop.left, py = x - crop.top;
                // Example with height 480 and crop.left 40: frame row y = 0 maps to code column
                // 439, y = 439 maps to column 0, and frame column x maps to code row x - crop.top.
                // Pixels outside the code stay white (255).
                boolean dark = px >= 0 && py >= 0 && px < code.getWidth() && py < code.getHeight() && code.get(px, py);
                frame[x + y * width] = (byte) (dark ? 0 : 255);
            }
        }
        // The preview callback belongs to the Camera that CameraManager keeps in its private field
        // "camera", which is read by reflection. Renaming that field breaks this helper.
        Field camera = CameraManager.class.getDeclaredField("camera");
        camera.setAccessible(true);
        shadowOf((Camera) camera.get(cameraManager)).invokePreviewCallback(frame);
        // Waits for either outcome: a toast for a losing or unreadable number, or a dialog for a
        // win.
        Feeds.await(() -> ShadowToast.shownToastCount() > 0 || ShadowAlertDialog.getLatestAlertDialog() != null);
    }

    private static String dialogMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return ((TextView) dialog.findViewById(R.id.dialog_message_textView)).getText().toString();
    }

    private static void closeDialog() {
        // The positive button closes the winner dialog. Resetting both shadows lets the next wait
        // react only to a newer toast or dialog. Advancing the looper by 600 ms runs work posted
        // within that span before the next scan.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowAlertDialog.reset();
        ShadowToast.reset();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
    }

    private void scan(String text) {
        // Skips the camera and decoding and feeds the text straight into the result handler,
        // passing null and false for the other two arguments.
        activity.handleDecodeResult(new ScanResult(new Result(text, null, null, BarcodeFormat.QR_CODE)), null, false);
    }

    @Test
    public void theMainMenuOpensTheScanScreenWithTheDraws() throws Exception {
        // Follows the full path: the main screen fetches the draws, opens the scanner from the
        // menu, and the scanner is built from that exact intent.
        try (FeedServer server = Feeds.serve()) {
            InvoiceNumberActivity main = Robolectric.buildActivity(InvoiceNumberActivity.class).setup().get();
            Feeds.awaitFetch(main);
            main.onOptionsItemSelected(new RoboMenuItem(R.id.scan));
            Intent intent = shadowOf(main).getNextStartedActivity();
            assertEquals(QRCodeScanActivity.class.getName(), intent.getComponent().getClassName());
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
            QRCodeScanActivity scanner = Robolectric.buildActivity(QRCodeScanActivity.class, intent).setup().get();
            scanner.handleDecodeResult(new ScanResult(new Result("AB135792401131012", null, null, BarcodeFormat.QR_CODE)), null, false);
            // In the 17-character code, characters 0 to 9 give AB13579240 and characters 10 to 14
            // give the period 11310, which is shown first. 240 matches no number of period 0, so
            // the result is a toast.
            assertEquals("11310AB13579240沒中", ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void aCameraFrameWithAWinningInvoiceShowsTheWinnerAndScanningGoesOn() throws Exception {
        open(true);

        // Period 11309 falls in 113年9-10月, and 12345678 is that period's first number. So the
        // dialog shows the special_winner text and the congratulation sound plays.
        showCamera("AB123456781130915ABCD");
        assertEquals("11309AB12345678\n\n" + activity.getString(R.string.special_winner), dialogMessage());
        assertTrue(shadowOf(activity.soundPool).wasResourcePlayed(R.raw.congratulation));

        closeDialog();
        // After the dialog closes, the same camera keeps delivering frames. A losing code now ends
        // in a toast, and the on-screen text view shows the same no-win word.
        showCamera("CD000000001131001ABCD");
        assertEquals("11310CD00000000沒中", ShadowToast.getTextOfLatestToast());
        assertEquals("沒中", ((TextView) activity.findViewById(R.id.congratulations_text_View)).getText().toString());
    }

    @Test
    public void eachPrizeRuleOnBothPeriods() throws Exception {
        open(true);
        // Each row pairs a code with the expected dialog text: a full match of the second number
        // or a third-list number, and the last seven or three digits of a third-list number. It
        // also covers an extra number, period 1's first number, the last five digits 73829 of
        // 56473829, and period 1's extra number 777.
        String[][] cases = {
                {"AB876543211130901", "11309AB87654321\n\n" + activity.getString(R.string.special_number_winner)},
                {"AB444555661131001", "11310AB44455566\n\n" + activity.getString(R.string.top_winner)},
                {"AB911222331130901", "11309AB91122233\n\n" + activity.getString(R.string.two_winner)},
                {"AB000002331130901", "11309AB00000233\n\n" + activity.getString(R.string.six_winner)},
                {"AB000002461130901", "11309AB00000246\n\n" + activity.getString(R.string.six_winner)},
                {"AB246813571130801", "11308AB24681357\n\n" + activity.getString(R.string.special_winner)},
                {"AB000738291130701", "11307AB00073829\n\n" + activity.getString(R.string.four_winner)},
                {"AB000007771130701", "11307AB00000777\n\n" + activity.getString(R.string.six_winner)},
        };
        for (String[] c : cases) {
            scan(c[0]);
            // The scanned code serves as the failure message, so a failing row names itself.
            assertEquals(c[0], c[1], dialogMessage());
            closeDialog();
        }
        // Period 11305 belongs to neither draw, so even a number that matches period 0 only gets
        // the no_award toast.
        scan("AB123456781130501");
        assertEquals("11305AB12345678" + activity.getString(R.string.no_award), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aPeriodWithoutSixAwardsHasNoneToMatch() throws Exception {
        // Period 1 loses its extra numbers, so 777 in 11307 no longer wins.
        draws.setPeriod(1, "113年7-8月", "24681357", "13572468", "10293847,56473829,91827364", null);
        open(true);
        scan("AB000007771130701");
        assertEquals("11307AB00000777沒中", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aCodeThatIsNoInvoiceShowsTheSample() throws Exception {
        open(true);
        // 15 characters, a number plus a period, are enough to be checked. The 13-character code
        // is too short to hold a period and brings up the sample image dialog, and so does the
        // URL.
        scan("AB0000000011309");
        assertEquals("11309AB00000000沒中", ShadowToast.getTextOfLatestToast());
        scan("AB12345678113");
        assertEquals(R.drawable.invoice_sample, shadowOf(((ImageView) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.imageView)).getDrawable()).getCreatedFromResId());

        scan("https://example.org/");
        shadowOf(Looper.getMainLooper()).idle();

        AlertDialog sample = ShadowAlertDialog.getLatestAlertDialog();
        ZoomImageView image = sample.findViewById(R.id.imageView);
        assertEquals(R.drawable.invoice_sample, shadowOf(image.getDrawable()).getCreatedFromResId());
        float[] before = new float[9], after = new float[9];
        image.getImageMatrix().getValues(before);
        // The finger span grows tenfold, from 100 to 1000, yet the test expects the image scale to
        // grow exactly fourfold.
        pinch(image, 100f, 1000f);
        image.getImageMatrix().getValues(after);
        assertEquals(4f, after[Matrix.MSCALE_X] / before[Matrix.MSCALE_X], 0.01f);
    }

    /** Two fingers on the view, moving apart from one span to another. */
    private static void pinch(View view, float from, float to) {
        MotionEvent.PointerProperties[] fingers = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        // The first pointer keeps the default id 0 and the second gets id 1.
        fingers[1].id = 1;
        long start = SystemClock.uptimeMillis();
        for (int step = 0; step <= 10; step++) {
            // Linear steps between the two spans. For example, step 5 gives 100 + 900 * 5 / 10 =
            // 550, placing the fingers at 150 ∓ 275, that is at -125 and 425.
            float span = from + (to - from) * step / 10;
            MotionEvent.PointerCoords[] at = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
            at[0].x = 150 - span / 2;
            at[1].x = 150 + span / 2;
            // At step 0 the second finger goes down, with its pointer index 1 shifted into the
            // action; every later step is a move.
            int action = step == 0 ? MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT) : MotionEvent.ACTION_MOVE;
            if (step == 0) {
                // A gesture has to begin with ACTION_DOWN. With a pointer count of 1, only the
                // first entry of each array is used.
                view.dispatchTouchEvent(MotionEvent.obtain(start, start, MotionEvent.ACTION_DOWN, 1, fingers, at, 0, 0, 1, 1, 0, 0, 0, 0));
            }
            // Event time advances by 20 ms per step from the common down time.
            view.dispatchTouchEvent(MotionEvent.obtain(start, start + 20L * step, action, 2, fingers, at, 0, 0, 1, 1, 0, 0, 0, 0));
        }
    }

    @Test
    public void theScreenClosesAfterFiveMinutesWithoutAScan() throws Exception {
        open(true);
        // The scan after four minutes restarts the idle timer. Four more minutes, eight in total,
        // leave the screen open, while two more after that, six since the scan, close it. The
        // limit therefore lies between four and six minutes after the latest scan.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(4));
        scan("AB135792401131012");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(4));
        assertFalse(activity.isFinishing());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2));
        assertTrue(activity.isFinishing());
    }

    private void pick(Bitmap photo, boolean withPath) throws Exception {
        // A temp file holds the picture. PNG is lossless, so the quality value 100 does not
        // matter.
        Gallery.image = File.createTempFile("photo", ".png");
        Gallery.withPath = withPath;
        try (FileOutputStream out = new FileOutputStream(Gallery.image)) {
            photo.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Registering under the media store authority makes the picked content URI resolve to
        // Gallery.
        Robolectric.setupContentProvider(Gallery.class, MediaStore.AUTHORITY);
        activity.findViewById(R.id.open_album).performClick();
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, picker.getAction());
        // Pausing before the result and resuming after mirrors a return from the picker. The
        // resume lets the screen bring the camera back.
        controller.pause();
        shadowOf(activity).receiveResult(picker, QRCodeScanActivity.RESULT_OK,
                new Intent().setData(Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "7")));
        controller.resume();
        Feeds.await(() -> ShadowToast.shownToastCount() > 0 || ShadowAlertDialog.getLatestAlertDialog() != null);
    }

    @Test
    public void aGalleryPhotoIsCheckedTooAndOneWithoutCodeIsReported() throws Exception {
        open(true);
        // A 400-pixel code is drawn into a white 500×500 bitmap with a 50-pixel margin, painted
        // black only where a module is set.
        BitMatrix code = qr("AB777888991130915ABCD", 400);
        Bitmap photo = Bitmap.createBitmap(500, 500, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.WHITE);
        for (int x = 0; x < 400; x++) {
            for (int y = 0; y < 400; y++) {
                if (code.get(x, y)) photo.setPixel(x + 50, y + 50, Color.BLACK);
            }
        }

        pick(photo, false);
        // 77788899 is on period 0's third list, so the dialog shows top_winner.
        assertEquals("11309AB77788899\n\n" + activity.getString(R.string.top_winner), dialogMessage());

        closeDialog();
        Bitmap blank = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
        blank.eraseColor(Color.WHITE);
        // The camera must be back open after the first pick before the second pick starts. The
        // same check after the failed decode shows the camera also returns after a failure.
        Feeds.await(() -> activity.getCaptureHandler() != null);
        assertTrue(activity.getCameraManager().isOpen());
        pick(blank, true);
        assertEquals(activity.getString(R.string.decode_image_failed), ShadowToast.getTextOfLatestToast());
        Feeds.await(() -> activity.getCaptureHandler() != null);
        assertTrue(activity.getCameraManager().isOpen());
    }

    @Test
    public void theTorchShowsInTheDarkAndToggles() throws Exception {
        open(true);
        ImageView flash = activity.findViewById(R.id.open_flash);
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        Sensor light = sensors.getDefaultSensor(Sensor.TYPE_LIGHT);

        // A reading of 10 lux should reveal the flash button. Clicking it turns the torch on and
        // swaps the icon.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(light).setValues(new float[]{10f}).build());
        assertEquals(View.VISIBLE, flash.getVisibility());
        flash.performClick();
        assertEquals("torch", activity.getCameraManager().getFlashMode());
        assertEquals(R.mipmap.ic_flash_light_open, shadowOf(flash.getDrawable()).getCreatedFromResId());

        // At 800 lux the button stays visible while the torch is on. Turning the torch off then
        // hides the button, since it is now bright.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(light).setValues(new float[]{800f}).build());
        assertEquals(View.VISIBLE, flash.getVisibility());
        flash.performClick();
        assertEquals("off", activity.getCameraManager().getFlashMode());
        assertEquals(View.GONE, flash.getVisibility());
    }

    @Test
    public void aDeniedPermissionIsRequestedThenLeadsToSettings() throws Exception {
        open(false);
        // Without permission, the screen requests the camera permission.
        assertEquals(Manifest.permission.CAMERA, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);

        // Resuming while the permission is still denied shows the hint dialog. Its positive button
        // opens the app's details page in settings.
        controller.pause().resume();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.permission_open_hint), shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void aCameraThatFailsToOpenShowsTheError() throws Exception {
        // Removes the camera added before the test, so opening fails and open()'s wait ends on the
        // error dialog.
        ShadowCamera.clearCameraInfo();
        open(true);

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.camera_open_err), shadowOf(dialog).getMessage().toString());
    }
}
