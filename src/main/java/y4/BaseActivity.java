package y4;

import android.app.Activity;

/**
 * 掃描畫面的基底 Activity
 */
public abstract class BaseActivity extends Activity {

    /**
     * 相機是否處於空閒（未開啟）狀態
     */
    public abstract boolean isCameraIdle();
}
