/*
 * Provides a process-wide singleton that holds an application context and a camera manager for
 * scanning, plus two static helpers for gallery images. getImagePath turns a picked Uri into a
 * readable file path, copying the content into the cache when needed. decodeImage loads that file
 * downsampled and searches it for a QR code. A null from either helper means there was no usable
 * path or no code.
 */
package com.yz.invoice.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collections;

import a4.ScanResult;
import a5.CameraManager;

/**
 * 掃描共用的工具：相機管理者，以及從相簿圖片解出 QR code
 */
public class ScanUtils {

    // 解碼圖片時較長邊縮到不超過此像素
    private static final int MAX_IMAGE_SIDE = 1600;

    private static final ScanUtils INSTANCE = new ScanUtils();

    private Context context;
    private CameraManager cameraManager;

    public static ScanUtils getInstance() {
        return INSTANCE;
    }

    public void init(Context context) {
        // Keeps the application context rather than the caller's, so the singleton does not hold
        // on to an activity.
        this.context = context.getApplicationContext();
    }

    public void setCameraManager(CameraManager cameraManager) {
        this.cameraManager = cameraManager;
    }

    /**
     * 圖片沒有檔案路徑時，把內容複製到快取目錄並回傳該檔案路徑
     */
    public static String getImagePath(Context context, Uri uri) {
        if ("file".equals(uri.getScheme())) {
            return uri.getPath();
        }
        // Every copy goes to the same cache file name, so each new image overwrites the previous
        // one.
        File file = new File(context.getCacheDir(), "scan_image");
        try (InputStream in = context.getContentResolver().openInputStream(uri);
             OutputStream out = new FileOutputStream(file)) {
            if (in == null) {
                return null;
            }
            byte[] buffer = new byte[8192];
            // The loop stops when read returns -1 at the end of the stream.
            for (int count; (count = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, count);
            }
            return file.getPath();
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * 解出圖片檔中的 QR code，沒有時回傳 null
     */
    public static ScanResult decodeImage(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The first pass reads only the image size and allocates no pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        options.inSampleSize = 1;
        // The sample size doubles until the longer side fits within the limit. For a 4000x3000
        // photo, 4000/1 and 4000/2 are both too big, but 4000/4 = 1000 fits, so the image decodes
        // at 1000x750.
        while (Math.max(options.outWidth, options.outHeight) / options.inSampleSize > MAX_IMAGE_SIDE) {
            options.inSampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        Bitmap bitmap = BitmapFactory.decodeFile(path, options);
        if (bitmap == null) {
            return null;
        }
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        // The array holds ARGB ints row by row, which is the layout RGBLuminanceSource expects.
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        try {
            // TRY_HARDER makes the reader search more thoroughly at some cost in speed.
            return new ScanResult(new QRCodeReader().decode(
                    new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(width, height, pixels))),
                    Collections.singletonMap(DecodeHintType.TRY_HARDER, Boolean.TRUE)));
        } catch (ReaderException e) {
            return null;
        }
    }
}
