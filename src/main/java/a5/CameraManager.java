/*
 * Owns the back camera for scanning. openDriver opens the first back-facing camera, attaches the
 * preview surface, records the preview size and starts light sensing. closeDriver stops the
 * sensing and releases the camera. A previewing flag keeps startPreview and stopPreview from
 * acting twice, and frames are requested only while previewing. requestPreviewFrame hands one
 * frame to a Handler, so the caller must ask again for each further frame.
 */
package a5;

import android.content.Context;
import android.graphics.Point;
import android.hardware.Camera;
import android.os.Handler;
import android.view.SurfaceHolder;

import java.io.IOException;

/**
 * 管理後鏡頭：開關、預覽、手電筒，並把預覽畫面交給解碼的 Handler
 */
@SuppressWarnings("deprecation")
public class CameraManager {

    private final AmbientLightManager ambientLightManager;
    private Camera camera;
    private Point cameraResolution;
    private boolean previewing;

    public CameraManager(Context context, AmbientLightManager.AmbientLightListener listener) {
        this.ambientLightManager = new AmbientLightManager(context, listener);
    }

    /**
     * 開啟後鏡頭並設定預覽；找不到或無法開啟時丟出 IOException
     */
    public synchronized void openDriver(SurfaceHolder holder) throws IOException {
        if (camera == null) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            // The loop condition also checks camera, so the search stops at the first back-facing
            // id. A second call with the camera already open skips the search and only re-attaches
            // the surface.
            for (int id = 0; id < Camera.getNumberOfCameras() && camera == null; id++) {
                Camera.getCameraInfo(id, info);
                if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                    camera = Camera.open(id);
                }
            }
            if (camera == null) {
                throw new IOException("No back-facing camera could be opened");
            }
        }
        camera.setPreviewDisplay(holder);
        // 畫面為直向，預覽需旋轉 90 度
        camera.setDisplayOrientation(90);
        // The stored resolution is the camera's current preview size in landscape sensor
        // orientation, so the rotation on the line above does not change it. For example, a
        // 1920x1080 preview gives x=1920 and y=1080.
        Camera.Size size = camera.getParameters().getPreviewSize();
        cameraResolution = new Point(size.width, size.height);
        ambientLightManager.start();
    }

    public synchronized void closeDriver() {
        ambientLightManager.stop();
        if (camera != null) {
            camera.release();
            camera = null;
            // Resetting previewing lets startPreview run again after a later openDriver.
            previewing = false;
        }
    }

    public synchronized boolean isOpen() {
        return camera != null;
    }

    /**
     * 預覽解析度（橫向，x 為寬）
     */
    public Point getCameraResolution() {
        return cameraResolution;
    }

    public synchronized void setTorch(boolean on) {
        if (camera != null) {
            Camera.Parameters parameters = camera.getParameters();
            parameters.setFlashMode(on ? Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_OFF);
            camera.setParameters(parameters);
        }
    }

    /**
     * 手電筒開啟時為 "torch"；相機未開啟時為 null
     */
    public synchronized String getFlashMode() {
        if (camera == null) {
            return null;
        }
        String mode = camera.getParameters().getFlashMode();
        // A null mode from the parameters is reported as off, so callers that compare against
        // torch get a plain answer.
        return mode != null ? mode : Camera.Parameters.FLASH_MODE_OFF;
    }

    public synchronized void startPreview() {
        if (camera != null && !previewing) {
            camera.startPreview();
            previewing = true;
        }
    }

    public synchronized void stopPreview() {
        if (camera != null && previewing) {
            // Clearing the one-shot callback before stopping drops any frame request that has not
            // been delivered yet.
            camera.setOneShotPreviewCallback(null);
            camera.stopPreview();
            previewing = false;
        }
    }

    /**
     * 下一張預覽畫面以 message 送到 handler：arg1 寬、arg2 高、obj 為 YUV 資料
     */
    public synchronized void requestPreviewFrame(final Handler handler, final int message) {
        if (camera != null && previewing) {
            // The resolution is captured now, so the message carries the size that was current
            // when the frame was requested, even if openDriver changes the field before the frame
            // arrives.
            final Point resolution = cameraResolution;
            camera.setOneShotPreviewCallback(new Camera.PreviewCallback() {
                @Override
                public void onPreviewFrame(byte[] data, Camera camera) {
                    handler.obtainMessage(message, resolution.x, resolution.y, data).sendToTarget();
                }
            });
        }
    }
}
