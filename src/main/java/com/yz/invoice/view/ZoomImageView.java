/*
 * Adds pinch zoom to an image by passing every touch to a scale detector and applying each scale
 * step to a matrix. The zoom level stays between 1 and the maximum. The maximum defaults to 1, so
 * no zoom happens until setMaxZoom raises it.
 */
package com.yz.invoice.view;

import android.content.Context;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * 可用兩指縮放的 ImageView，最大放大倍數由 setMaxZoom 設定
 */
public class ZoomImageView extends ImageView {

    private final ScaleGestureDetector scaleDetector;
    private final Matrix zoomMatrix = new Matrix();
    private float maxZoom = 1f;
    private float zoom = 1f;

    public ZoomImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // Clamps the requested level. For example, at zoom 2 with a maximum of 3, a scale
                // factor of 2 asks for 4, which is clamped to 3.
                float newZoom = Math.max(1f, Math.min(zoom * detector.getScaleFactor(), maxZoom));
                // 從原本置中縮放的畫面開始，之後以矩陣縮放
                if (getScaleType() != ScaleType.MATRIX) {
                    zoomMatrix.set(getImageMatrix());
                    setScaleType(ScaleType.MATRIX);
                }
                // Scales by the ratio of the new level to the old one, so the matrix ends at the
                // new level. Going from 2 to 3 is a factor of 1.5, applied about the point between
                // the fingers.
                zoomMatrix.postScale(newZoom / zoom, newZoom / zoom, detector.getFocusX(), detector.getFocusY());
                setImageMatrix(zoomMatrix);
                zoom = newZoom;
                return true;
            }
        });
    }

    public void setMaxZoom(float maxZoom) {
        this.maxZoom = maxZoom;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        scaleDetector.onTouchEvent(event);
        // Claims every touch so the detector keeps receiving the whole gesture.
        return true;
    }
}
