/*
 * Shows a prompt with the version code from UpgradeDataInfo formatted into the message. The update
 * button opens the app's store page, and the later button just closes the dialog.
 */
package dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.yz.invoice.R;
import com.yz.invoice.storages.UpgradeDataInfo;

/**
 * 有新版本時提示前往商店頁面更新
 */
public class UpgradeDialog {

    private final Activity activity;
    private final UpgradeDataInfo upgradeInfo;

    public UpgradeDialog(Activity activity, UpgradeDataInfo upgradeInfo) {
        this.activity = activity;
        this.upgradeInfo = upgradeInfo;
    }

    public void show() {
        new AlertDialog.Builder(activity)
                .setTitle(R.string.upgrade_title)
                .setMessage(activity.getString(R.string.upgrade_message, upgradeInfo.getCurrentVrsionCode()))
                .setPositiveButton(R.string.upgrade_button, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        openStorePage(activity);
                    }
                })
                .setNegativeButton(R.string.later_button, null)
                .show();
    }

    /**
     * Package-private so that EvaluateDialog can reuse it. It builds a market-scheme link from
     * this app's package name, and startActivity throws if nothing on the device handles that
     * scheme.
     */
    static void openStorePage(Activity activity) {
        activity.startActivity(new Intent(Intent.ACTION_VIEW,
                Uri.parse("market://details?id=" + activity.getPackageName())));
    }
}
