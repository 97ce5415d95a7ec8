/*
 * A centered text key with a round background that acts as its own click listener and passes its
 * current label to an optional press listener. Clicks made before a listener is set are ignored.
 */
package com.yz.invoice.Keyboards;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.yz.invoice.R;

/**
 * 鍵盤上的圓形按鍵，按下時把按鍵上的文字交給監聽者
 */
public class CircleButtonView extends TextView implements View.OnClickListener {

    private OnButtonPressListener pressListener;

    public CircleButtonView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setGravity(Gravity.CENTER);
        setBackgroundResource(R.drawable.circle_button);
        setOnClickListener(this);
    }

    public void setOnPressListener(OnButtonPressListener listener) {
        this.pressListener = listener;
    }

    @Override
    public void onClick(View v) {
        if (pressListener != null) {
            // The label is read at click time, so relabeling the key changes what the listener
            // receives.
            pressListener.onButtonPress(getText().toString());
        }
    }

    public interface OnButtonPressListener {
        void onButtonPress(String text);
    }
}
