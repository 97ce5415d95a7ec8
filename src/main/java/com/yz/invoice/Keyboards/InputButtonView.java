/*
 * A twelve-button keypad view that inflates its layout, hooks every round button back to itself,
 * and places a width-adapted banner ad above or beside the keys. Each press is routed by its text:
 * the month and clear texts from AppConfig trigger their own callbacks, and any other text goes to
 * onInput. Presses are ignored until setInputEnabled(true), and pineListener must already be set
 * by then, since it is called without a null check. While input is enabled, multi-touch gestures
 * are swallowed. setPineLength empties the undo and redo stacks and the pending input.
 */
package com.yz.invoice.Keyboards;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.yz.invoice.R;
import com.yz.invoice.utils.AppConfig;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.RequestConfiguration;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

import java.util.Arrays;
import java.util.Stack;

public class InputButtonView extends FrameLayout implements CircleButtonView.OnButtonPressListener{
    private String className = InputButtonView.class.getName();

    /**
     * Only this array's length (12) is read here, and it decides how many button ids are looked
     * up.
     */
    private final String[] buttonLabels = {"1", "2", "3", "4", "5", "6", "7", "8", "9", "月份", "0", "清除"};
    /**
     * Matched to buttonLabels by index, so it needs at least as many entries as there are labels.
     */
    private final int[] buttonIds = {R.id.button_0, R.id.button_1, R.id.button_2, R.id.button_3, R.id.button_4, R.id.button_5, R.id.button_6, R.id.button_7, R.id.button_8, R.id.button_9, R.id.button_month, R.id.button_clear};
    private CircleButtonView[] buttons;

    private String pendingInput = null;
    private Stack undoStack=null;
    private Stack redoStack=null;

    private int pineLength = 3;

    private PineInputListener pineListener;
    private boolean inputEnabled;
    private LinearLayout adContainer;
    private AdView adView;
    private Context context;

    private void initView(){
        // Attaching to this view makes the child buttons reachable through findViewById below, and
        // the context is cached for the ad code.
        LayoutInflater.from(context = getContext()).inflate(R.layout.fragment_button_view, this, true);

        MobileAds.initialize(context, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {
            }
        });
        // Set before loadAd runs, so the first request already uses this configuration.
        MobileAds.setRequestConfiguration(
                new RequestConfiguration.Builder()
                        .setTestDeviceIds(Arrays.asList("TEST_DEVICE_ID_PLACEHOLDER"))
                        .build());

        adContainer = findViewById(R.id.adView);

        // The ad view is built in code and placed inside the container taken from the layout.
        adView = new AdView(context);
        adView.setAdUnitId(context.getString(R.string.adapter_banner_ad_unit_id));
        adContainer.addView(adView);
        loadAd();

        buttons = new CircleButtonView[buttonLabels.length];
        for(int index =0;index < buttonLabels.length;index++) {
            buttons[index] = findViewById(buttonIds[index]);
        }

        // This local array shadows the field and supplies the text each button shows. It must not
        // have more than 12 entries, or buttons[i] goes out of bounds.
        String[] buttonLabels = getResources().getStringArray(R.array.default_big_button_text);
        for(int i=0;i< buttonLabels.length;i++) {
            buttons[i].setOnPressListener(this);
            buttons[i].setText(buttonLabels[i]);
        }

        undoStack = new Stack();
        redoStack = new Stack();
    }
    private void loadAd() {
        AdSize adSize = getAdSize();
        adView.setAdSize(adSize);
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);

    }
    private AdSize getAdSize() {
        // The view's context must be an Activity, or this cast throws ClassCastException.
        Display display = ((Activity)context).getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);
        float density = outMetrics.density;
        // initView runs from the constructor, before any layout pass, so this is 0 there and the
        // screen-width fallback is what gets used.
        float viewWidthPixels = adView.getWidth();
        // Fall back to the screen width while the ad view has not been laid out yet
        if (viewWidthPixels == 0) {
            viewWidthPixels = outMetrics.widthPixels;
        }
        // Dividing by the density converts pixels to dp; for example, 1080 px at density 2.75
        // gives 392 dp after truncation.
        int viewWidthDp = (int)(viewWidthPixels/density);
        // For that dp width, the library picks the banner height suited to the current
        // orientation.
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(context, viewWidthDp);

    }

    @Override
    public void onButtonPress(String text) {
        // When input is disabled, presses are dropped rather than queued.
        if (inputEnabled) {
            // The pressed button reports its displayed text, which is compared case-insensitively
            // with the configured month and clear texts.
            if (AppConfig.MONTH_TEXT.equalsIgnoreCase(text)) {
                pineListener.onMonthClick();
            } else if (AppConfig.CLEAR_TEXT.equalsIgnoreCase(text)) {
                pineListener.onClearClick();
            } else {
                pineListener.onInput(text);
            }

        }
    }

    public void setInputEnabled(boolean enabled) {
        inputEnabled = enabled;
    }

    public InputButtonView(Context context, AttributeSet attrs ) {
        super(context,attrs);
        initView();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event){
        // Swallow multi-touch while input is enabled
        if (event.getPointerCount() > 1 && inputEnabled){
            // Clearing animations stops any press animation already started by the first finger,
            // and returning true keeps the event from reaching the buttons.
            for(int i=0;i<buttons.length;i++){
                buttons[i].clearAnimation();
            }
            return true;
        }else{
            return super.dispatchTouchEvent(event);
        }
    }


    public interface PineInputListener{
        void onInput(String word);
        void onMonthClick();
        void onClearClick();
    }

    public void setOnPineInputListener(PineInputListener listener){
       this.pineListener  = listener;
    }

    /**
     * Nothing is kept from the previous entry, so the next press starts from empty history.
     */
    public void setPineLength(int length) {
        undoStack.clear();
        redoStack.clear();
        pendingInput = null;
    }
}
