/*
 * Runs the scan loop between the main thread and a private decode thread. The constructor starts
 * that thread, starts the preview and asks for one frame. Each frame is decoded on the decode
 * thread, and the outcome comes back to this main-thread handler, which either passes the text to
 * the activity or requests the next frame. After a success, no further frame is requested until a
 * restart_preview message arrives. quitSynchronously stops the preview, ends the thread and drops
 * pending result messages.
 */
package e5;

import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.yz.invoice.R;
import com.yz.invoice.activitys.QRCodeScanActivity;

import a4.ScanResult;
import a5.CameraManager;

/**
 * 開始預覽，在背景執行緒以 zxing 解碼預覽畫面的掃描框範圍；
 * 解出的內容交給 QRCodeScanActivity，沒解出則要下一張畫面
 */
public class CaptureHandler extends Handler {

    private static final int DECODE = 1;
    private static final int DECODE_SUCCEEDED = 2;
    private static final int DECODE_FAILED = 3;

    private final QRCodeScanActivity activity;
    private final CameraManager cameraManager;
    // 掃描框尚未算出時，解碼畫面中央這個邊長（像素）的正方形
    private final int defaultCropSize;
    private final HandlerThread decodeThread;
    private final Handler decodeHandler;
    private final QRCodeReader reader = new QRCodeReader();

    public CaptureHandler(QRCodeScanActivity activity, CameraManager cameraManager, int defaultCropSize) {
        // Runs on the main looper, so results and restarts reach the activity on the UI thread.
        super(Looper.getMainLooper());
        this.activity = activity;
        this.cameraManager = cameraManager;
        this.defaultCropSize = defaultCropSize;
        decodeThread = new HandlerThread("decode");
        decodeThread.start();
        decodeHandler = new Handler(decodeThread.getLooper()) {
            @Override
            public void handleMessage(Message message) {
                if (message.what == DECODE) {
                    decode((byte[]) message.obj, message.arg1, message.arg2);
                }
            }
        };
        restartPreviewAndDecode();
    }

    @Override
    public void handleMessage(Message message) {
        if (message.what == R.id.restart_preview) {
            restartPreviewAndDecode();
        } else if (message.what == DECODE_SUCCEEDED) {
            activity.handleDecodeResult(new ScanResult((Result) message.obj), new Bundle(), false);
        } else if (message.what == DECODE_FAILED) {
            // A failed frame requests one more frame, so decoding repeats until a code is found or
            // the preview stops.
            cameraManager.requestPreviewFrame(decodeHandler, DECODE);
        }
    }

    private void restartPreviewAndDecode() {
        cameraManager.startPreview();
        cameraManager.requestPreviewFrame(decodeHandler, DECODE);
    }

    /**
     * 預覽畫面為橫向，先轉成直向再依掃描框裁切解碼
     */
    private void decode(byte[] data, int width, int height) {
        // Only the first width*height bytes, the Y plane of the frame, are rotated, and the data
        // after them is ignored.
        byte[] rotated = new byte[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                // Rotates the frame 90 degrees clockwise: the source pixel (x, y) in a landscape
                // frame that is width pixels wide lands at row x, column height-1-y of a portrait
                // frame that is height pixels wide. With width 4 and height 3, pixel (0,0) goes to
                // index 2.
                rotated[x * height + height - 1 - y] = data[x + y * width];
            }
        }
        Rect cropRect = activity.getCropRect();
        // Works on a copy because intersect changes the rectangle it is called on.
        Rect crop = cropRect != null ? new Rect(cropRect) : null;
        // The portrait frame is height pixels wide and width pixels tall, so the crop is clipped
        // to (0,0,height,width). A missing rectangle, or one wholly outside the frame, falls back
        // to a centered square.
        if (crop == null || !crop.intersect(0, 0, height, width)) {
            int size = Math.min(defaultCropSize, Math.min(width, height));
            // For a 1920x1080 frame and a default size of 600, the square spans 240 to 840 across
            // and 660 to 1260 down.
            crop = new Rect((height - size) / 2, (width - size) / 2, (height + size) / 2, (width + size) / 2);
        }
        // Height is passed as the data width and width as the data height, to match the rotated
        // layout.
        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(rotated, height, width,
                crop.left, crop.top, crop.width(), crop.height(), false);
        try {
            Result result = reader.decode(new BinaryBitmap(new HybridBinarizer(source)));
            obtainMessage(DECODE_SUCCEEDED, result).sendToTarget();
        } catch (ReaderException e) {
            sendEmptyMessage(DECODE_FAILED);
        } finally {
            // The single reader is reused across frames, so it is reset after every attempt.
            reader.reset();
        }
    }

    public void quitSynchronously() {
        cameraManager.stopPreview();
        decodeThread.quit();
        try {
            // Waits at most half a second for the decode thread to end. Result messages it has
            // already posted are dropped by the removals below.
            decodeThread.join(500L);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        removeMessages(DECODE_SUCCEEDED);
        removeMessages(DECODE_FAILED);
        removeMessages(R.id.restart_preview);
    }
}
