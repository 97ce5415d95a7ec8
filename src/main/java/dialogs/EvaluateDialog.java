/*
 * Shows a two-button prompt that asks the user to rate the app. Either choice sets one flag on the
 * EvaluateInfo it was given and saves the whole record through PreferenceUtil. Choosing to rate
 * also opens the store page through UpgradeDialog. Dismissing the dialog any other way saves
 * nothing.
 */
package dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.yz.invoice.R;
import com.yz.invoice.storages.EvaluateInfo;
import com.yz.invoice.utils.PreferenceUtil;

/**
 * 邀請使用者評分：前往評分或不再提醒，結果存入偏好設定
 */
public class EvaluateDialog {

    private final Activity activity;
    private final EvaluateInfo evaluateInfo;

    public EvaluateDialog(Activity activity, EvaluateInfo evaluateInfo) {
        this.activity = activity;
        this.evaluateInfo = evaluateInfo;
    }

    public void show() {
        new AlertDialog.Builder(activity)
                .setTitle(R.string.evaluate_title)
                .setMessage(R.string.evaluate_message)
                .setPositiveButton(R.string.evaluate_button, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The record is saved before leaving for the store, so the flag is kept
                        // even if the activity is stopped afterwards.
                        evaluateInfo.setAlreadyEvaltate(true);
                        new PreferenceUtil(activity).saveEvaluateInfo(activity, evaluateInfo);
                        UpgradeDialog.openStorePage(activity);
                    }
                })
                .setNegativeButton(R.string.never_button, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        evaluateInfo.setNeverEvaltate(true);
                        new PreferenceUtil(activity).saveEvaluateInfo(activity, evaluateInfo);
                    }
                })
                .show();
    }
}
