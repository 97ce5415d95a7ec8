/*
 * Shows a screen that lists the prize numbers for two months of award data, fetched by an
 * UpgradeTask. startUpgrade hides the content and shows a loading view. The task's callback passes
 * its result to onUpgradeFinished, which stores the data and rebuilds the list for the selected
 * month through showMonthNumbers. The two month labels switch that index and rebuild the list.
 * Menu actions open the redeem or scan screens, which need loaded data, or run the update again. A
 * banner ad is set up on the first window focus, and an interstitial is loaded before the redeem
 * screen opens and shown when it returns.
 */
package com.yz.invoice.activitys;

import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.RequestConfiguration;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.yz.invoice.R;
import com.yz.invoice.storages.EvaluateInfo;
import com.yz.invoice.storages.UpgradeDataInfo;
import com.yz.invoice.utils.AppConfig;
import com.yz.invoice.utils.PreferenceUtil;

import adapters.AwardAdapter;
import dialogs.EvaluateDialog;
import dialogs.UpgradeDialog;
import models.AwardInfo;
import models.AwardItem;
import tasks.UpgradeTask;

import java.util.ArrayList;
import java.util.Arrays;

public class InvoiceNumberActivity extends AppCompatActivity {
	
	/**
	 * Log tag used by the interstitial load callbacks.
	 */
	private String tag = InvoiceNumberActivity.class.getName();
	
	private ListView invoiceList;
	private AwardAdapter awardAdapter;
	
	/**
	 * A single list that is cleared and refilled on every rebuild, then handed to a new
	 * AwardAdapter.
	 */
	private ArrayList<AwardItem> awardItems = new ArrayList<AwardItem>();
	
	private TextView secondMonthView;
	private TextView firstMonthView;
	private TextView titleMonthView;
	private View dividerView;
	private View loadingView;
	private ConstraintLayout titleLayout;
	
	/**
	 * Stays null until onUpgradeFinished receives a successful result; a failed update keeps
	 * whatever data was loaded before.
	 */
	private AwardInfo invoiceData = null;
	
	/**
	 * Month index, 0 or 1, passed to every AwardInfo getter in showMonthNumbers; it survives
	 * updates, so a refresh redisplays the month the user picked.
	 */
	private int selectedMonth = 0;
	
	private PreferenceUtil preferenceUtil;
	private EvaluateInfo evaluateInfo;
	private UpgradeDataInfo upgradeInfo;
	
	private LinearLayout adContainer;
	private AdView bannerAdView;
	/**
	 * Window focus can be gained many times, so this flag keeps the ad setup in
	 * onWindowFocusChanged to the first time only.
	 */
	private boolean adsLoaded = false;
	
	/**
	 * Time in milliseconds of the last back press that only showed the exit toast; zero until
	 * then.
	 */
	private long lastBackPressTime;
	private long backPressInterval = 2000;

	private InterstitialAd interstitialAd;
	private AdRequest interstitialRequest;
	/**
	 * Stores each loaded ad so showInterstitialAd can find it, and clears the reference on failure
	 * so the show step just logs.
	 */
	InterstitialAdLoadCallback interstitialLoadCallback = new InterstitialAdLoadCallback() {
		@Override
		public void onAdLoaded(InterstitialAd interstitialAd) {
			// The interstitialAd reference will be null until
			// an ad is loaded.
			InvoiceNumberActivity.this.interstitialAd = interstitialAd;

			// The full-screen callback is attached per loaded ad, because every load yields a new
			// InterstitialAd object.
			InvoiceNumberActivity.this.interstitialAd.setFullScreenContentCallback(fullScreenCallback);

			Log.i(tag, "onAdLoaded");
		}

		@Override
		public void onAdFailedToLoad(LoadAdError loadAdError) {
			// Handle the error
			Log.i(tag, loadAdError.getMessage());
			interstitialAd = null;
		}
	};

	/**
	 * Only logs the ad's full-screen events; it changes no state of this screen.
	 */
	FullScreenContentCallback fullScreenCallback = new FullScreenContentCallback() {

		@Override
		public void onAdDismissedFullScreenContent() {
			// Called when fullscreen content is dismissed.
			Log.d("TAG", "The ad was dismissed.");
		}

		@Override
		public void onAdFailedToShowFullScreenContent(AdError adError) {
			// Called when fullscreen content failed to show.
			Log.d("TAG", "The ad failed to show.");
		}

		@Override
		public void onAdShowedFullScreenContent() {
			// Called when fullscreen content is shown.
			Log.d("TAG", "The ad was shown.");
		}
	};
	
	// Shows an interstitial ad when returning from the invoice screen
	private ActivityResultLauncher<Intent> invoiceLauncher =
			registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new ActivityResultCallback<ActivityResult>() {
				@Override
				public void onActivityResult(ActivityResult result) {

					// The result code and data are ignored, so the ad is attempted on every
					// return, whether or not the user finished anything there.
					showInterstitialAd();

				}
			});
	
	// 更新資料
	private UpgradeTask upgradeTask;

	/**
	 * Updates the screen first, then reports success or failure with a short toast.
	 */
	UpgradeTask.UpgradeCallback upgradeCallback = new UpgradeTask.UpgradeCallback() {

		@Override

		public void onUpgradeResult(boolean result, AwardInfo info) {
			// 更新顯示
			onUpgradeFinished(info, result);

			if (result) {
				Toast.makeText(getApplicationContext(),"更新完成",Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(getApplicationContext(),"更新失敗",Toast.LENGTH_SHORT).show();
			}

		}
	};
	
	/**
	 * The request is built once and reused. Each call starts a new load, and a successful load
	 * replaces interstitialAd.
	 */
	private void loadInterstitialAd() {

		if (interstitialRequest == null)
			interstitialRequest = new AdRequest.Builder().build();

		// Load an ad.
		InterstitialAd.load(this, getString(R.string.full_screen_ad_unit_id), interstitialRequest, interstitialLoadCallback);
	}
	
	private void showInterstitialAd() {
		// The ad is null when the load failed, is still in progress, or was already shown.
		if (interstitialAd != null) {
			interstitialAd.show(this);
			// An interstitial shows once; the next one comes from the next load.
			interstitialAd = null;
		} else {
			Log.d("TAG", "The interstitial ad wasn't ready yet.");
		}
	}
	
	private void openInvoiceActivity() {

		// Both navigation actions refuse to open without data and show the update-error message
		// instead.
		if (invoiceData == null) {
			Toast.makeText(this, getResources().getString(R.string.update_error_message), Toast.LENGTH_SHORT).show();
			return;
		}

		// Loading starts before the redeem screen opens so the ad has time to arrive before
		// invoiceLauncher's callback tries to show it.
		loadInterstitialAd();
		Intent intent = new Intent(this, InvoiceActivity.class);
		Bundle bundle = new Bundle();
		// putSerializable requires AwardInfo to be Serializable. The scan screen receives the same
		// object under the same key via putExtra.
		bundle.putSerializable(AppConfig.INVOICE_DATA_KEY, invoiceData);
		intent.putExtras(bundle);
		invoiceLauncher.launch(intent);
		
	}
	
	private void openScanActivity() {

		if (invoiceData == null) {
			Toast.makeText(this, getResources().getString(R.string.update_error_message), Toast.LENGTH_SHORT).show();
			return;
		}

		Intent intent = new Intent(this, QRCodeScanActivity.class);
		intent.putExtra(AppConfig.INVOICE_DATA_KEY, invoiceData);
		startActivity(intent);
	}
	
	// 顯示資料
	private void showMonthNumbers(int index) {

		// Clearing here prevents duplicate rows when the list is rebuilt for a month switch or a
		// refresh.
		awardItems.clear();
		
		// Both tab labels always show months 0 and 1, whatever the index; only the title follows
		// the selection.
		firstMonthView.setText(invoiceData.getMonth(0));
		secondMonthView.setText(invoiceData.getMonth(1));
		titleMonthView.setText(invoiceData.getMonth(index));
		
		// 特別獎 1千萬
		AwardItem special = new AwardItem();
		
		special.setTitle(getResources().getString(R.string.number_special_award_title));
		special.setNumber(invoiceData.getSpecialAwardNumber(index));
		special.setMessage(getResources().getString(R.string.number_special_award_message));
		special.setPrize("1千萬");
		awardItems.add(special);
		
		// 特獎 2佰萬
		AwardItem specialNumber = new AwardItem();
		
		specialNumber.setTitle(getResources().getString(R.string.number_special_number_title));
		specialNumber.setNumber(invoiceData.getSpecialNumber(index));
		specialNumber.setMessage(getResources().getString(R.string.number_special_number_message));
		specialNumber.setPrize("2佰萬");
		awardItems.add(specialNumber);
		
		// 頭獎 20萬
		AwardItem topNumber = new AwardItem();
		
		topNumber.setTitle(getResources().getString(R.string.number_top_number_title));
		
		String topNumberString = "";
		// Comma-separated numbers become one per line with no trailing newline, for example
		// "111,222,333" becomes "111\n222\n333". An empty string splits into one empty element and
		// gives "".
		String[] topNumberArray = invoiceData.getTopNumbers(index).split(",");
		for (int i = 0; i<topNumberArray.length; i++) {
			if (i == topNumberArray.length - 1)
				topNumberString += topNumberArray[i];
			else
				topNumberString += topNumberArray[i] + "\n";
		}

		topNumber.setNumber(topNumberString);
		topNumber.setMessage(getResources().getString(R.string.number_top_number_message));
		topNumber.setPrize("20萬");
		awardItems.add(topNumber);

		AwardItem addSix = new AwardItem();

		addSix.setTitle(getResources().getString(R.string.number_add_six_award_title));

		String addSixString = "";
		// Same comma-to-newline join as the top award, applied to the add-six numbers.
		String[] addSixArray = invoiceData.getAddSixNumbers(index).split(",");
		for (int i = 0; i<addSixArray.length; i++) {
			if (i == addSixArray.length - 1)
				addSixString += addSixArray[i];
			else
				addSixString += addSixArray[i] + "\n";
		}

		addSix.setNumber(addSixString);
		addSix.setMessage(getResources().getString(R.string.number_add_six_award_message));
		addSix.setPrize("2百");
		awardItems.add(addSix);
		
		AwardItem second = new AwardItem();
		
		second.setTitle(getResources().getString(R.string.number_second_award_title));
		// The second to sixth awards have no number of their own in AwardInfo, so each row carries
		// the literal text "NULL" as its number.
		second.setNumber("NULL");
		second.setMessage(getResources().getString(R.string.number_second_award_message));
		second.setPrize("4萬");
		awardItems.add(second);
		
		AwardItem three = new AwardItem();
		
		three.setTitle(getResources().getString(R.string.number_three_award_title));
		three.setNumber("NULL");
		three.setMessage(getResources().getString(R.string.number_three_award_message));
		three.setPrize("1萬");
		awardItems.add(three);
		
		AwardItem four = new AwardItem();
		
		four.setTitle(getResources().getString(R.string.number_four_award_title));
		four.setNumber("NULL");
		four.setMessage(getResources().getString(R.string.number_four_award_message));
		four.setPrize("4千");
		awardItems.add(four);
		
		AwardItem five = new AwardItem();
		
		five.setTitle(getResources().getString(R.string.number_five_award_title));
		five.setNumber("NULL");
		five.setMessage(getResources().getString(R.string.number_five_award_message));
		five.setPrize("1千");
		awardItems.add(five);


		AwardItem six = new AwardItem();

		six.setTitle(getResources().getString(R.string.number_six_award_title));
		six.setNumber("NULL");
		six.setMessage(getResources().getString(R.string.number_six_award_message));
		six.setPrize("2百");
		awardItems.add(six);

		// A fresh adapter is created on each rebuild rather than reusing awardAdapter.
		awardAdapter = new AwardAdapter(this, awardItems);
		invoiceList.setAdapter(awardAdapter);
		awardAdapter.notifyDataSetChanged();
	}
	
	// 顯示更新或評分畫面
	private void showUpgradeOrEvaluateDialog() {

		// The upgrade dialog takes priority. It appears whenever the stored version code differs
		// from the installed one in either direction, and the early return keeps it to one dialog
		// per launch.
		if (upgradeInfo != null) {
			
			if (upgradeInfo.getCurrentVrsionCode() != AppConfig.getVersionCode(this)) {				

				UpgradeDialog upgradeDialog = new UpgradeDialog(this, upgradeInfo);

				upgradeDialog.show();
				
				return;
			}
		}
		
		if (evaluateInfo != null) {
			
			// The rating dialog needs neither flag set and a count of at least 10. Showing it
			// returns before the count changes.
			if (!evaluateInfo.getAlreadyEvaltate() && !evaluateInfo.getNeverEvaltate() && evaluateInfo.getEnableTime() >= 10) {
				
				EvaluateDialog evaluateDialog = new EvaluateDialog(this, evaluateInfo);

				evaluateDialog.show();

				return;
			}
		}
		
		if (evaluateInfo != null) {
			
			// The non-short-circuit & still evaluates both getters; counting stops only when both
			// flags are true.
			if (evaluateInfo.getNeverEvaltate() & evaluateInfo.getAlreadyEvaltate()) 
				
				return;
			
			// The count grows by one per launch that shows no dialog and is saved at once. For
			// example, with a count of 9 it becomes 10 here, and the next launch shows the rating
			// dialog.
			evaluateInfo.setEnableTime(evaluateInfo.getEnableTime()+1);
			
			preferenceUtil.saveEvaluateInfo(this, evaluateInfo);
			
		}
	}
	
	private AdSize getBannerAdSize() {
		
		// Determine the screen width (less decorations) to use for the ad width.
		
		Display display = getWindowManager().getDefaultDisplay();
		
		DisplayMetrics outMetrics = new DisplayMetrics();
		
		display.getMetrics(outMetrics);
		
		
		
		float density = outMetrics.density;
		
		// The width is in pixels and is zero if the view has not been laid out yet.
		float adWidthPixels = bannerAdView.getWidth();
		
		
		
		// If the ad hasn't been laid out, default to the full screen width.
		
		if (adWidthPixels == 0)
			
			adWidthPixels = outMetrics.widthPixels;
		
		
		
		// Dividing by the display density converts pixels to dp. For example, 1080 px at density
		// 2.75 gives a 392 dp wide adaptive banner.
		int adWidth = (int) (adWidthPixels / density);
		
		
		
		// The adaptive banner uses the dp width for the current orientation; the SDK chooses the
		// height.
		return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth);
		
	}
	
	/**
	 * Requires bannerAdView to have been created and given its ad unit id, as done in
	 * onWindowFocusChanged.
	 */
	private void loadBannerAd() {
		
		AdSize adSize = getBannerAdSize();
		
		bannerAdView.setAdSize(adSize);
		
		AdRequest adRequest = new AdRequest.Builder().build();
		
		bannerAdView.loadAd(adRequest);
	}

	private void setLoadingVisible(boolean visible) {

		// Guards against a layout without the loading view.
		if (loadingView != null) {

			loadingView.setVisibility(visible ? View.VISIBLE : View.GONE);
		}

	}

	private void setContentVisible(boolean visible) {

		// Hides or shows every part of the month display together, so a partly drawn list is never
		// visible during an update.
		final int visibility = visible ? View.VISIBLE : View.GONE;

		invoiceList.setVisibility(visibility);
		firstMonthView.setVisibility(visibility);
		secondMonthView.setVisibility(visibility);
		titleMonthView.setVisibility(visibility);
		invoiceList.setVisibility(visibility);
		dividerView.setVisibility(visibility);
        titleLayout.setVisibility(visibility);
	}

	private void startUpgrade() {

		// The old content stays hidden until a successful result calls setContentVisible(true).
		setContentVisible(false);
		setLoadingVisible(true);

		// One task is created and reused, so repeated update taps call start on the same instance.
		if (upgradeTask == null)
			upgradeTask = new UpgradeTask(upgradeCallback);

		upgradeTask.start();
	}

	private void onUpgradeFinished(AwardInfo info, boolean result) {

		setLoadingVisible(false);

		// On failure only the spinner is removed. The content stays hidden and the callback's
		// toast reports the error.
		if (!result) {

			return;
		}

		setContentVisible(true);

		invoiceData = info;

		showMonthNumbers(selectedMonth);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_invoice_number);

        titleLayout = findViewById(R.id.layout_title);
		loadingView = findViewById(R.id.loading);
		dividerView = findViewById(R.id.divide);
		invoiceList = findViewById(R.id.invoice_list);

		firstMonthView = findViewById(R.id.invoice_first_month);
		secondMonthView = findViewById(R.id.invoice_second_month);
		titleMonthView = findViewById(R.id.title_month);

		// Each month label highlights itself, un-highlights the other and rebuilds the list for
		// its index.
		firstMonthView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				firstMonthView.setBackground(getResources().getDrawable(R.drawable.month_background_button_press));
				secondMonthView.setBackground(getResources().getDrawable(R.drawable.month_background_button_unpress));

				awardItems.clear();
				selectedMonth = 0;

				showMonthNumbers(selectedMonth);

			}
		});
		
		secondMonthView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				firstMonthView.setBackground(getResources().getDrawable(R.drawable.month_background_button_unpress));
				secondMonthView.setBackground(getResources().getDrawable(R.drawable.month_background_button_press));
				
				awardItems.clear();
				selectedMonth = 1;

				showMonthNumbers(selectedMonth);

			}
		});

		// The update runs before the preferences load, so the dialog check below does not wait for
		// network data.
		startUpgrade();
		
		// 檢查評分或更新
		preferenceUtil = new PreferenceUtil(this);
		evaluateInfo = preferenceUtil.getEvaluateInfo(this);
		upgradeInfo = preferenceUtil.getUpgradeDataInfo(this);
		
		// Must follow the two reads above, which supply upgradeInfo and evaluateInfo.
		showUpgradeOrEvaluateDialog();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.invoice_number, menu);
		return true;
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Cancels a running update so its callback does not touch this destroyed screen, and
		// releases the banner.
		if (upgradeTask != null) {
			upgradeTask.cancel();
		}
		if (bannerAdView != null) {
			bannerAdView.destroy();
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle action bar item clicks here.
		int id = item.getItemId();
		
		// redeem and scan both depend on invoiceData; update reruns the fetch with the current
		// month kept.
		switch (id) {
			case R.id.redeem:
				openInvoiceActivity();
				return true;
			case R.id.update:
				startUpgrade();
				return true;
			case R.id.scan:
				openScanActivity();
				return true;

		}
		
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onBackPressed() {
		// Two presses within backPressInterval exit. For example, a press at 10000 ms and another
		// at 11500 ms differ by 1500, less than 2000, so the screen closes; a second press at
		// 12500 ms only shows the toast again and restarts the window.
		if (System.currentTimeMillis() - lastBackPressTime < backPressInterval) {
			super.onBackPressed();
			// The update is cancelled and the reference dropped before finishing.
			if (upgradeTask != null) {
				upgradeTask.cancel();
				upgradeTask = null;
			}
			finish();
		} else {
			Toast.makeText(this, getResources().getString(R.string.exit_app), Toast.LENGTH_SHORT).show();
			lastBackPressTime = System.currentTimeMillis();
		}

	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {

		super.onWindowFocusChanged(hasFocus);

		if (hasFocus) {

			// Focus returns after every dialog or child screen, so the setup must not run again.
			if (adsLoaded) return;

			MobileAds.initialize(this, new OnInitializationCompleteListener() {
				@Override
				public void onInitializationComplete(InitializationStatus initializationStatus) {
				}
			});

			// 設置測試
			RequestConfiguration configuration =
					new RequestConfiguration.Builder()
							.setTestDeviceIds(Arrays.asList("B3EEABB8EE11C2BE770B684D95219ECB"))
							.build();
			// The configuration is set before any banner request is built in loadBannerAd.
			MobileAds.setRequestConfiguration(configuration);

			adContainer = findViewById(R.id.adView);

			// The banner is created in code and added to the layout's container, then sized and
			// loaded with the adaptive width.
			bannerAdView = new AdView(this);
			bannerAdView.setAdUnitId(getString(R.string.adapter_banner_ad_unit_id));
			adContainer.addView(bannerAdView);

			loadBannerAd();

			// Set only after the banner load is requested, so this block runs once per activity
			// instance.
			adsLoaded = true;
		}

	}

}
