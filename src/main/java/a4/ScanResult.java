/*
 * Wraps a zxing decode result and keeps only its decoded text, which is the QR content that
 * callers need.
 */
package a4;

import com.google.zxing.Result;

/**
 * 一次解碼得到的 QR code 內容
 */
public class ScanResult {

    private final String text;

    public ScanResult(Result result) {
        this.text = result.getText();
    }

    public String getText() {
        return text;
    }
}
