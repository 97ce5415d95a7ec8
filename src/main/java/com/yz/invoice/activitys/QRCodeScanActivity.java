/*
 * Runs a camera screen that reads invoice QR codes and checks the invoice number against two award
 * periods passed in the launching intent. onCreate loads the award numbers and views. onResume
 * builds a CameraManager, and startScanner opens the camera through OpenCameraTask, either at once
 * or from surfaceCreated. Once the camera opens, a CaptureHandler is created and the crop
 * rectangle is computed. Live decode results and gallery images decoded by DecodeImageTask both
 * end in handleDecodeResult, which shows a prize dialog, a toast or a sample dialog.
 * restartPreviewDelayed then resumes scanning, and CongratulationHandler restores the hint text
 * from a background thread.
 */
package com.yz.invoice.activitys;

import a4.ScanResult;

import a5.AmbientLightManager;
import a5.CameraManager;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Point;
import android.graphics.Rect;
import android.media.AudioAttributes;
import android.media.SoundPool;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.yz.invoice.R;
import com.yz.invoice.view.ZoomImageView;

import com.yz.invoice.utils.AppConfig;
import com.yz.invoice.utils.BeepVibrator;
import com.yz.invoice.utils.InactivityTimer;
import com.yz.invoice.utils.ScanUtils;

import e5.CaptureHandler;

import models.AwardInfo;

import y4.BaseActivity;

import java.io.IOException;
import java.lang.reflect.Field;

/*
 * 功能：实现发票扫描和开奖的主界面
 * */
@Deprecated
public final class QRCodeScanActivity extends BaseActivity
		implements SurfaceHolder.Callback, AmbientLightManager.AmbientLightListener, View.OnClickListener {
	/**
	 * Used as the log tag and as the name of the background HandlerThread.
	 */
	private final static String TAG = "CaptureActivity";
	private final int requestCode = 0;

	private SurfaceView previewSurface = null; // 相机预览的surfaceView
	private RelativeLayout containerLayout; // 整个界面容器
	private RelativeLayout cropLayout; // 裁剪区域
	private View scanView; // 扫描线的布局view
	private TextView loadingTip; // 加载相机的提示
	private ImageView flashButton; // 闪光灯按钮
	private Rect cropRect = null; // 扫描的区域
	/**
	 * Set in surfaceCreated and cleared in surfaceDestroyed; startScanner uses it to choose
	 * between opening the camera now and waiting for the surface callback.
	 */
	private boolean hasSurface = false; // 标记SurfaceView是否已创建
	/**
	 * True from a gallery pick until DecodeImageTask finishes. While it is set, onResume leaves
	 * the camera closed and handleDecodeResult ignores results that do not come from the image.
	 */
	private boolean decodingFromImage = false; // 是否是从图库中处理图片信息
	/**
	 * Stays false until the first posted permission check has run, so the first onResume does not
	 * show the settings dialog before the runtime request has been made.
	 */
	private boolean permissionChecked = false;

	private InactivityTimer inactivityTimer;
	private ScanUtils scanUtils;
	private CaptureHandler captureHandler; // 处理扫描结果信息
	private BeepVibrator beepVibrator; // 扫描结束声音震动
	private CameraManager cameraManager;
	private AlertDialog cameraErrorDialog = null; // 提示摄像头开启失败的对话框
	private AlertDialog winnerDialog = null; // 中奖对话框
	private AlertDialog sampleDialog = null; //正确的发票样式
	private TranslateAnimation scanLineAnimation; //扫描线的动画
	private BatteryManager batteryManager; // 电量管理
	/**
	 * Updated by the ambient light callbacks; when it is true, switching the torch off also hides
	 * the flash button.
	 */
	private boolean ambientLit = false; // 环境光是否明亮
	private DecodeImageTask decodeImageTask; // 异步解析图片信息
	/**
	 * Set by handleDecodeResult when any prize tier matches and cleared only by the winner
	 * dialog's close button. It also decides whether showWinnerDialog plays the sound and whether
	 * the result runnable leaves the hint text alone.
	 */
	private boolean hasWon = false; //是否中奖
	private TextView scanResultText; // 显示扫描结果
	private TextView congratulationsText; //显示中奖结果
	private AwardInfo awardInfo = null; //传递的开奖信息
	/**
	 * After expandIssueRange each entry is a comma-joined list of two year+month codes; the
	 * 5-character code from the scan is tested against it with contains.
	 */
	private String[] issueMonths = new String[2];//开奖期数
	/**
	 * Index 0 and 1 follow the two periods in issueMonths; each is compared with the whole
	 * 8-character number from the scan.
	 */
	private String[] specialCodes = new String[2], specialNumberCodes = new String[2]; //全码比对的号码
	/**
	 * Split on commas for every scan; the matching code reads entries 0, 1 and 2.
	 */
	private String[] secondaryCodes = new String[2]; //头奖号码，三个一组，用逗号分隔
	/**
	 * Comma-joined, and compared with the last three characters of the scanned number; an empty
	 * string when the period has none.
	 */
	private String[] sixDigitCodes = new String[2]; //与末三位比对的号码，六奖
	public SoundPool soundPool; // 声音处理
	public SoundPool.Builder soundPoolBuilder;
	/**
	 * Gives CongratulationHandler its looper; it is quit in onDestroy.
	 */
	private HandlerThread handlerThread; //用于恢复提示文字的线程
	private int soundId; //中奖提示音的id
	/**
	 * Set when the scanned month is in neither period; cleared at the start of each result and
	 * again after the result runnable has shown the no-award text.
	 */
	private boolean noAwardFlag = false; //发票期数是否不在开奖期数内

	private AdView adView; //banner广告
	private InterstitialAd fullScreenAd; //插页广告
	private AdRequest adRequest; //广告请求
	private int randomValue;
	private boolean adShown = false; //是否已请求加载插页广告
	/**
	 * Makes the interstitial load happen on the first window focus only.
	 */
	private boolean focusHandled = false;

	/**
	 * Refreshed on every onResume from the real display metrics.
	 */
	private int screenDensity; // 屏幕densityDpi
	private CongratulationHandler congratulationHandler; //将提示文字显示在窗口上

	/**
	 * Setup order matters: the handler thread must run before CongratulationHandler takes its
	 * looper, and the award numbers are read from the intent before any scan can arrive. The
	 * permission check is posted so that it runs after the preview view is attached.
	 */
	@Override
	public void onCreate(Bundle state) {
		super.onCreate(state);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.activity_qrcode_scan);

		getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

		adView = findViewById(R.id.adView);
		AdRequest adRequest = new AdRequest.Builder().build();
		adView.loadAd(adRequest);

		handlerThread = new HandlerThread(TAG);
		handlerThread.start();
		// getLooper needs the thread to have been started, which is why start comes first.
		congratulationHandler = new CongratulationHandler(handlerThread.getLooper());

		soundId = loadSounds();

		// Expects an AwardInfo extra under INVOICE_DATA_KEY; without it the first getMonth call in
		// loadAwardNumbers fails and onCreate does not finish.
		loadAwardNumbers();

		previewSurface = findViewById(R.id.capture_preview);
		containerLayout = findViewById(R.id.capture_container);
		cropLayout = findViewById(R.id.capture_crop_view);
		scanView = findViewById(R.id.capture_scan_view);

		flashButton = findViewById(R.id.open_flash);
		flashButton.setOnClickListener(this);
		findViewById(R.id.open_album).setOnClickListener(this);
		scanResultText = findViewById(R.id.scan_result);
		congratulationsText = findViewById(R.id.congratulations_text_View);
		loadingTip = findViewById(R.id.loading_tip);

		inactivityTimer = new InactivityTimer(this);
		beepVibrator = new BeepVibrator(this);
		batteryManager = (BatteryManager) getSystemService(BATTERY_SERVICE);

		scanUtils = ScanUtils.getInstance();
		scanUtils.init(getApplicationContext());

		// X stays at 0 while Y runs from -1 to +1 parent heights, so the line sweeps from above
		// the parent to below it. One sweep takes 3.5 s and restarts from the top forever.
		scanLineAnimation = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_PARENT,
				0.0f,TranslateAnimation.RELATIVE_TO_PARENT,0.0f,
				TranslateAnimation.RELATIVE_TO_PARENT,-1.0f,
				TranslateAnimation.RELATIVE_TO_PARENT,1.0f);
		scanLineAnimation.setDuration(3500);
		scanLineAnimation.setRepeatCount(TranslateAnimation.INFINITE);
		scanLineAnimation.setRepeatMode(TranslateAnimation.RESTART);

		// Running after layout keeps the request off the creation path. Setting permissionChecked
		// here lets later onResume calls show the settings dialog when the permission is still
		// missing.
		previewSurface.post(new Runnable() {
			@Override
			public void run() {
					permissionChecked = true;
					if(!hasCameraPermission()){
						if(AppConfig.DEBUG){
							Log.d(TAG,"startRequestPermission");
						}
						requestCameraPermission(1001,Manifest.permission.CAMERA);
					}
				}
		});
	}

	/*
	* 检查权限的申请是否通过
	* */
	private boolean hasCameraPermission() {
		return (checkSelfPermission(Manifest.permission.CAMERA)) == PackageManager.PERMISSION_GRANTED;
	}

	/*
	* 检查是否是无效的格式，发票代码必须由两位大写字母开头
	* */
	private boolean hasLetterPrefix(String scannedText){
		// Each of the first two characters must be an uppercase A–Z letter: "AB…" passes, "aB…"
		// and "1B…" fail. The caller has already ensured the text has at least 15 characters.
		return (scannedText.substring(0, 1).matches(".*[A-Z].*") && scannedText.substring(1, 2).matches(".*[A-Z].*"));
	}

	/*
	* 播放中奖提示音
	* */
	public void playCongratulationSound(){
		if(soundPool != null && AppConfig.PLAY_SOUND){
			// Full volume on both channels, priority 0, no loop, played at 1.2× rate.
			soundPool.play(soundId, 1, 1, 0, 0, 1.2F);
		}
	}

	/*
 * 处理扫描的结果，并判断是否中奖
 * */
	public void handleDecodeResult(ScanResult rawResult, Bundle bundle, boolean fromImage) {
		// Reset for every scan so the previous result cannot leak into this one.
		this.noAwardFlag = false;
		inactivityTimer.onActivity();
		// While a gallery image is being decoded, live camera results are dropped; the gallery
		// result passes fromImage=true to get through.
		if(!decodingFromImage || fromImage){
			beepVibrator.playBeepSoundAndVibrate();
			scanView.setVisibility(View.GONE);
			// Trimmed before the length check, so surrounding whitespace does not count toward the
			// 15 characters.
			String result = rawResult.getText().trim(); // 扫描结果
			if(AppConfig.DEBUG){
				Log.d(TAG,"yaozong scanResult " + result);
			}
			String invoiceCode = null;
			String cippherCode = null;
			// Text shorter than 15 characters or without the two-letter prefix is treated as the
			// wrong kind of invoice, and the sample dialog is shown instead.
			if (result != null && result.length() >= 15 && hasLetterPrefix(result)){
				// Characters 10–14 give the period code; characters 2–9 give the 8-digit number
				// compared against the prize numbers.
				invoiceCode = result.substring(10, 15);
				cippherCode = result.substring(2, 10);
				// The first period is tried first; a code found in neither period falls through to
				// the no-award branch below.
				if(issueMonths[0].contains(invoiceCode)){
					if(cippherCode.equalsIgnoreCase(specialCodes[0])){
						hasWon = true;
						String message = invoiceCode + result.substring(0, 10) + "\n\n"  + getString(R.string.special_winner);
						showWinnerDialog(message).show();
					}else if(cippherCode.equalsIgnoreCase(specialNumberCodes[0])){
						hasWon = true;
						String message = invoiceCode + result.substring(0, 10) + "\n\n"  + getString(R.string.special_number_winner);
						showWinnerDialog(message).show();
					}else {
						// The top numbers are re-split on each scan; entries 0–2 are read directly
						// by the comparisons below.
						String[] parseSecondary = secondaryCodes[0].split(",");
						String[] parseSix = sixDigitCodes[0].split(",");

						if (cippherCode.equalsIgnoreCase(parseSecondary[0]) || cippherCode.equalsIgnoreCase(parseSecondary[1]) || cippherCode.equalsIgnoreCase(parseSecondary[2])){
							hasWon = true;
							String message = invoiceCode + result.substring(0, 10) + "\n\n"  + getString(R.string.top_winner);
							showWinnerDialog(message).show();
						}else if (parseSecondary.length != 0){
							// 从第k位开始比对末尾号码
							for (int k = 1; k < 6; k++){
								if (((cippherCode.substring(k, cippherCode.length())
										.equalsIgnoreCase(parseSecondary[0].substring(k, parseSecondary[0].length())))
										|| ((cippherCode.substring(k, cippherCode.length())
										.equalsIgnoreCase(parseSecondary[1].substring(k, parseSecondary[1].length())))
										|| ((cippherCode.substring(k, cippherCode.length())
										.equalsIgnoreCase(parseSecondary[2].substring(k, parseSecondary[2].length()))))))){
									this.hasWon = true;
									if (k == 1){
										String message = invoiceCode + result.substring(0, 10) + "\n\n"  + getString(R.string.two_winner);
										showWinnerDialog(message).show();
										if(AppConfig.DEBUG){
											Toast.makeText(this, invoiceCode + result.substring(0, 10) + "恭喜中二獎", Toast.LENGTH_SHORT).show();
										}
										break;
									} else if (k == 2) {
										String message = invoiceCode + result.substring(0, 10) + "\n\n"  + getString(R.string.three_winner);
										showWinnerDialog(message).show();
										if(AppConfig.DEBUG){
											Toast.makeText(this, invoiceCode + result.substring(0, 10) + "恭喜中三獎", Toast.LENGTH_SHORT).show();
										}
										break;
									} else if (k == 3) {
										String message = invoiceCode + result.substring(0, 10) + "\n\n"  + getString(R.string.four_winner);
										showWinnerDialog(message).show();
										if(AppConfig.DEBUG){
											Toast.makeText(this, invoiceCode + result.substring(0, 10) + "恭喜中四獎", Toast.LENGTH_SHORT).show();
										}
										break;
									} else if (k == 4) {
										String message = invoiceCode + result.substring(0, 10) + "\n\n"  + getString(R.string.five_winner);
										showWinnerDialog(message).show();
										if(AppConfig.DEBUG){
											Toast.makeText(this, invoiceCode + result.substring(0, 10) + "恭喜中五獎", Toast.LENGTH_SHORT).show();
										}
										break;
									} else if (k == 5) {
										String message = invoiceCode + result.substring(0, 10) + "\n\n"  + getString(R.string.six_winner);
										showWinnerDialog(message).show();
										if(AppConfig.DEBUG){
											Toast.makeText(this, invoiceCode + result.substring(0, 10) + "恭喜中六獎", Toast.LENGTH_SHORT).show();
										}
										break;
									}else{
										break;
									}
								}
							}
							// Only reached when no suffix tier hit. substring(5) of the
							// 8-character number is its last three digits, compared with each
							// extra sixth-prize entry; an empty sixDigitCodes gives one empty
							// entry, which never equals three digits.
							if (!this.hasWon){
								for (int k = 0; k < parseSix.length; k++){
									if (cippherCode.substring(5, cippherCode.length()).equalsIgnoreCase(parseSix[k])){
										this.hasWon = true;
										String message = invoiceCode + result.substring(0, 10) + "\n\n"  + getString(R.string.six_winner);
										showWinnerDialog(message).show();
										if(AppConfig.DEBUG){
											Toast.makeText(this, invoiceCode + result.substring(0, 10) + "恭喜中六獎", Toast.LENGTH_SHORT).show();
										}
										break;
									}
								}
								if(!this.hasWon){
									// The no-prize toast is shown only on this path; the
									// exact-match tiers above show their dialog instead.
									Toast.makeText(this, invoiceCode + result.substring(0, 10) + "沒中", Toast.LENGTH_SHORT).show();
								}
							}
						}
					}
				}else if(issueMonths[1].contains(invoiceCode)){
					if(cippherCode.equalsIgnoreCase(specialCodes[1])){
						this.hasWon = true;
						String message = invoiceCode + result.substring(0, 10) + "\n\n"  + getString(R.string.special_winner);
						showWinnerDialog(message).show();
					}else if(cippherCode.equalsIgnoreCase(specialNumberCodes[1])){
						this.hasWon = true;
						String message = invoiceCode + result.substring(0, 10) + "\n\n"  + getString(R.string.special_number_winner);
						showWinnerDialog(message).show();
					}else {
						String[] parseSecondary = secondaryCodes[1].split(",");
						String[] parseSix = sixDigitCodes[1].split(",");
						if (cippherCode.equalsIgnoreCase(parseSecondary[0]) || cippherCode.equalsIgnoreCase(parseSecondary[1]) || cippherCode.equalsIgnoreCase(parseSecondary[2])) {
							this.hasWon = true;
							String message = invoiceCode + result.substring(0, 10) + "\n\n"  + getString(R.string.top_winner);
							showWinnerDialog(message).show();
						} else if (parseSecondary.length != 0){
							// The same suffix scan as for the first period: k=1 means the last 7
							// digits match, and k=5 means the last 3 match.
							for (int k = 1; k < 6; k++){
								if ((cippherCode.substring(k, cippherCode.length())
										.equalsIgnoreCase(parseSecondary[0].substring(k, parseSecondary[0].length())))
										|| ((cippherCode.substring(k, cippherCode.length())
										.equalsIgnoreCase(parseSecondary[1].substring(k, parseSecondary[1].length())))
										|| ((cippherCode.substring(k, cippherCode.length())
										.equalsIgnoreCase(parseSecondary[2].substring(k, parseSecondary[2].length())))))) {
									this.hasWon = true;
									if (k == 1){
										String message = invoiceCode + result.substring(0, 10) + "\n\n"  + getString(R.string.two_winner);
										showWinnerDialog(message).show();
										if(AppConfig.DEBUG){
											Toast.makeText(this, invoiceCode + result.substring(0, 10) + "恭喜中二獎", Toast.LENGTH_SHORT).show();
										}
										break;
									} else if (k == 2) {
										String message = invoiceCode + result.substring(0, 10) + "\n\n"  + getString(R.string.three_winner);
										showWinnerDialog(message).show();
										if(AppConfig.DEBUG){
											Toast.makeText(this, invoiceCode + result.substring(0, 10) + "恭喜中三獎", Toast.LENGTH_SHORT).show();
										}
										break;
									} else if (k == 3) {
										String message = invoiceCode + result.substring(0, 10) + "\n\n"  + getString(R.string.four_winner);
										showWinnerDialog(message).show();
										if(AppConfig.DEBUG){
											Toast.makeText(this, invoiceCode + result.substring(0, 10) + "恭喜中四獎", Toast.LENGTH_SHORT).show();
										}
										break;
									} else if (k == 4) {
										String message = invoiceCode + result.substring(0, 10) + "\n\n"  + getString(R.string.five_winner);
										showWinnerDialog(message).show();
										if(AppConfig.DEBUG){
											Toast.makeText(this, invoiceCode + result.substring(0, 10) + "恭喜中五獎", Toast.LENGTH_SHORT).show();
										}
										break;
									} else if (k == 5) {
										String message = invoiceCode + result.substring(0, 10) + "\n\n"  + getString(R.string.six_winner);
										showWinnerDialog(message).show();
										if(AppConfig.DEBUG){
											Toast.makeText(this, invoiceCode + result.substring(0, 10) + "恭喜中六獎", Toast.LENGTH_SHORT).show();
										}
										break;
									}else{
										break;
									}
								}
							}
							if (!this.hasWon) {
								for (int k = 0; k < parseSix.length; k++) {
									if (cippherCode.substring(5, cippherCode.length()).equalsIgnoreCase(parseSix[k])) {
										this.hasWon = true;
										String message = invoiceCode + result.substring(0, 10) + "\n\n"  + getString(R.string.six_winner);
										showWinnerDialog(message).show();
										if(AppConfig.DEBUG){
											Toast.makeText(this, invoiceCode + result.substring(0, 10) + "恭喜中六獎", Toast.LENGTH_SHORT).show();
										}
										break;
									}
								}
								if (!this.hasWon) {
									Toast.makeText(this, invoiceCode + result.substring(0, 10) + "沒中", Toast.LENGTH_SHORT).show();
								}
							}
						}
					}
				}else{
					// The month belongs to neither award period, so no prize numbers are checked.
					this.noAwardFlag = true;
					Toast.makeText(this, invoiceCode + result.substring(0, 10) + getString(R.string.no_award), Toast.LENGTH_SHORT).show();
				}
				// Runs for every valid-format scan after the tier checks.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// A win returns early and leaves the preview paused until the winner
						// dialog's close button restarts it. A no-award result shows its text,
						// clears the flag and restarts. A miss shows red text and restarts after
						// 500 ms.
						if(QRCodeScanActivity.this.hasWon || QRCodeScanActivity.this.noAwardFlag){
							if(!QRCodeScanActivity.this.noAwardFlag) return;
							congratulationsText.setText(R.string.no_award);
							congratulationsText.setTextColor(getResources().getColor(R.color.actionbar_text_color, null));
							QRCodeScanActivity.this.noAwardFlag = false;
						}else {
							congratulationsText.setText("沒中");
							congratulationsText.setTextColor(getResources().getColor(R.color.colorRed, null));
						}
						QRCodeScanActivity.this.restartPreviewDelayed(500);
					}
				});
			}else{
				// The sample dialog cannot be cancelled, so scanning resumes only through its
				// close button.
				showSampleDialog().show();
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// 1002 is the request code used by the album button. The flag is set here, before onResume
		// runs, so that onResume keeps the camera closed while the image is decoded.
		if (requestCode ==1002 && resultCode == RESULT_OK) {
			decodingFromImage = true;
			decodeImageTask = new DecodeImageTask();
			decodeImageTask.execute(data); // 启动另一个线程来解析照片
		}
	}


	@Override
	protected void onDestroy() {
		// The cancel listener on the error dialog finishes the activity, so the dialog is
		// dismissed and dropped here. Quitting the handler thread discards any pending hint-text
		// reset.
		inactivityTimer.shutdown();
		ambientLit = false;
		if(cameraErrorDialog != null){
			cameraErrorDialog.dismiss();
			cameraErrorDialog = null;
		}
		handlerThread.quit();
		releaseSoundPool();
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		// The capture handler is stopped and nulled before the driver closes. The next onResume,
		// or restartPreviewDelayed after a gallery image, opens the camera again.
		if (captureHandler != null) {
			captureHandler.quitSynchronously();
			captureHandler = null;
		}

		// The flash icon is reset to the off state and the button hidden, until onAmbientDark
		// shows it again.
		inactivityTimer.onPause();
		beepVibrator.close();
		if (cameraManager != null) {
			cameraManager.closeDriver();
		}
		flashButton.setImageResource(R.mipmap.ic_flash_light_close);
		flashButton.setVisibility(View.GONE);

		// When the surface was never created, the callback registered by startScanner is removed,
		// so a late surfaceCreated cannot open the camera while paused.
		if (!hasSurface) {
			previewSurface.getHolder().removeCallback(this);
		}
		scanView.clearAnimation();
		super.onPause();
	}

	/**
	 * A new CameraManager is built on every resume and handed to ScanUtils. captureHandler is
	 * cleared so that OpenCameraTask creates a fresh one for the new manager.
	 */
	@Override
	protected void onResume() {
		super.onResume();

		if(AppConfig.DEBUG){
			Log.e(TAG, "onResume isRunningDecodeFromImage = " + decodingFromImage);
		}
		if (!decodingFromImage) {
			cameraManager = new CameraManager(getApplication(),this);
			scanUtils.setCameraManager(cameraManager);
			scanView.setVisibility(View.VISIBLE);
			captureHandler = null;

			startScanner();
			inactivityTimer.onResume();
		}else{
			scanView.setVisibility(View.GONE);
		}

		// Once the first request has been made, each return to the screen without camera
		// permission shows the dialog that links to app settings.
		if(permissionChecked){
			if(!hasCameraPermission()){  //相机权限未通过时弹出权限设置的对话框
				showPermissionSettingsDialog();
			}
		}
		// The real metrics include system decorations; the density is recorded on each resume.
		WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);

		Display display = wm.getDefaultDisplay();
		DisplayMetrics dm = new DisplayMetrics();
		display.getRealMetrics(dm);
		screenDensity = dm.densityDpi;
		if(AppConfig.DEBUG) {
			Log.i(TAG, " mCurrentDensity = " + screenDensity);
		}
	}

	/**
	 * Shows the loading tip until OpenCameraTask reports back and starts the scan line. Without
	 * camera permission an existing surface opens nothing, and the tip stays visible.
	 */
	private void startScanner(){
		loadingTip.setVisibility(View.VISIBLE);

		scanView.startAnimation(scanLineAnimation);
		if (hasSurface) {
			if(hasCameraPermission()){
				initCamera2(previewSurface.getHolder());   // 如果SurfaceView已经初始化的话
			}

		} else {
			previewSurface.getHolder().addCallback(this); //添加回调surfaceCreated
		}
	}

	/*
	* 窗口首次获得焦点时加载插页广告
	* */
	@Override
	public void onWindowFocusChanged(boolean hasFocus){
		super.onWindowFocusChanged(hasFocus);
		// focusHandled is set after the first load, so focus changes from dialogs or ads do not
		// start another load.
		if(hasFocus && !focusHandled){
			loadFullScreenAd();
			focusHandled = true;
		}
	}

	/**
	 * 获取状态栏高度
	 */
	private int getStatusBarHeight() {
		Class<?> c = null;
		Object obj = null;
		Field field = null;
		int x = 0, statusBarHeight = 0;
		try {
			c = Class.forName("com.android.internal.R$dimen");
			obj = c.newInstance();
			field = c.getField("status_bar_height");
			x = Integer.parseInt(field.get(obj).toString());
			statusBarHeight = getResources().getDimensionPixelSize(x);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return statusBarHeight;
	}

	/**
	 * 初始化截取的矩形区域
	 */
	private void initCropRect() {
		// 获取相机分辨率
		Point point = this.cameraManager.getCameraResolution();
		if(point == null){
			if (AppConfig.DEBUG){
				Log.e(TAG,"initCrop, cameraManager.getCameraResolution() == null !");
			}
			return;
		}

		int cameraWidth = point.y;
		int cameraHeight = point.x;

		if(AppConfig.DEBUG){
			Log.i(TAG, "cameraWidth = " + cameraWidth + " cameraHeight = " + cameraHeight);
		}

		/** 获取裁剪框在窗口中的位置 **/
		int[] location = new int[2];
		cropLayout.getLocationInWindow(location);
		int left = location[0];
		// Window coordinates include the status bar, so its height is subtracted before scaling.
		int top = location[1] - getStatusBarHeight();

		int width = cropLayout.getWidth();
		int height = cropLayout.getHeight();

		int containerWidth = containerLayout.getWidth();
		int containerHeight = containerLayout.getHeight();

		// 计算最终截取的矩形的左上角顶点x坐标
		int x = left * cameraWidth / containerWidth;

		// 计算最终截取的矩形的左上角顶点y坐标
		int y = top * cameraHeight / containerHeight;

		// 计算最终截取的矩形的宽度
		int widthN = width * cameraWidth / containerWidth;

		// 计算最终截取的矩形的高度
		int heightN = height * cameraHeight / containerHeight;

		// 生成最终的截取的矩形
		if(AppConfig.DEBUG){
			Log.i(TAG, "y = " + y + " height = " + heightN + " containerHeight = " + containerHeight);
		}
		cropRect = new Rect(x, y, widthN + x, heightN + y);
	}

	/**
	 * Opens the camera driver off the UI thread. onPostExecute then runs on the UI thread, where
	 * the views, captureHandler and cropRect are updated.
	 */
	private class OpenCameraTask extends AsyncTask<SurfaceHolder,Void,Boolean>{

		@Override
		protected Boolean doInBackground(SurfaceHolder... surfaceHolders) {
			SurfaceHolder surfaceHolder = surfaceHolders[0];
			boolean opened = false;
			Exception error = null;
			try {
				Log.i("lzw", "start to open the camera");
				// Both IOException and RuntimeException from the driver become a false result,
				// which leads to the camera error dialog.
				cameraManager.openDriver(surfaceHolder);
				opened = true;
			} catch (IOException ioe) {
				error = ioe;
				if(AppConfig.DEBUG){
					Log.w(TAG, ioe);
				}
			} catch (RuntimeException e) {
				error = e;
				Log.w(TAG, "Unexpected error initializing camera", e);
			}
			if(!opened){
				Log.e("lzw","open camera failed: ", error);
			}
			return opened;
		}

		@Override
		protected void onPostExecute(final Boolean opened){
			loadingTip.setVisibility(View.GONE);
			if(opened){
				Log.i("lzw","open the camera success !!!");
				// An existing handler is kept; onResume nulls it each time, so a new manager gets
				// a new handler.
				if(captureHandler == null){
					captureHandler = new CaptureHandler(QRCodeScanActivity.this,cameraManager,512);
				}
				// The crop rectangle needs the camera resolution, which is only known once the
				// driver is open.
				QRCodeScanActivity.this.initCropRect();
			}else{
				showCameraErrorDialog();
			}
		}

	}
	/**
	 * 初始化Camera，在后台线程中打开相机
	 * @param surfaceHolder SurfaceHolder
	 */
	private void initCamera2(SurfaceHolder surfaceHolder) {
		if (surfaceHolder == null) {
			throw new IllegalStateException("No SurfaceHolder provided");
		}
		if (cameraManager.isOpen()) {
			if(AppConfig.DEBUG){
				Log.w(TAG, "initCamera() while already open -- late SurfaceView callback?");
			}
			return;
		}
		OpenCameraTask openCameraTask = new OpenCameraTask();
		openCameraTask.execute(surfaceHolder);
	}


	/**
	 * 加载中奖提示音
	 */
	private int loadSounds(){
		soundPoolBuilder = new SoundPool.Builder();
		soundPoolBuilder.setMaxStreams(5);
		AudioAttributes.Builder builder = new AudioAttributes.Builder();
		soundPoolBuilder.setAudioAttributes(builder.build());
		soundPool = soundPoolBuilder.build();
		return soundPool.load(getApplicationContext(), R.raw.congratulation, 0);
	}

	/**
	 * 释放声音
	 */
	private void releaseSoundPool() {
		synchronized (this) {
			if (soundPool != null) {
				soundPool.release();
				soundPool = null;
			}
		}
	}

	/*
	* 加载传递过来的开奖信息
	* */
	private void loadAwardNumbers(){
		awardInfo = (AwardInfo) getIntent().getSerializableExtra(AppConfig.INVOICE_DATA_KEY);
		//第一期的月份信息
		issueMonths[0] = awardInfo.getMonth(0);
		expandIssueRange(0);
		if(AppConfig.DEBUG){
			Toast.makeText(this, "yaozong month " + issueMonths[0], Toast.LENGTH_SHORT).show();
		}
		//第二期的月份信息
		issueMonths[1] = awardInfo.getMonth(1);
		expandIssueRange(1);
		if(AppConfig.DEBUG){
			Toast.makeText(this, "yaozong month " + issueMonths[1], Toast.LENGTH_SHORT).show();
		}
		specialCodes[0] = awardInfo.getSpecialAwardNumber(0);
		specialCodes[1] = awardInfo.getSpecialAwardNumber(1);
		specialNumberCodes[0] = awardInfo.getSpecialNumber(0);
		specialNumberCodes[1] = awardInfo.getSpecialNumber(1);
		secondaryCodes[0] = awardInfo.getTopNumbers(0);
		secondaryCodes[1] = awardInfo.getTopNumbers(1);
		// A period without extra sixth prizes has none to compare.
		sixDigitCodes[0] = awardInfo.getAddSixNumbers(0) != null ? awardInfo.getAddSixNumbers(0) : "";
		sixDigitCodes[1] = awardInfo.getAddSixNumbers(1) != null ? awardInfo.getAddSixNumbers(1) : "";
	}

	/*
	* 适配开奖信息的期数,将填入的月份范围转换为一个一个单独的月份
	* */
	private void expandIssueRange(int awardIndex){
		String year = issueMonths[awardIndex].substring(0, issueMonths[awardIndex].indexOf("年"));
		if(issueMonths[awardIndex].contains("1-2")){
			issueMonths[awardIndex] = year + "01," + year + "02";
		}else if(issueMonths[awardIndex].contains("3-4")) {
			issueMonths[awardIndex] = year + "03," + year + "04";
		}else if(issueMonths[awardIndex].contains("5-6")) {
			issueMonths[awardIndex] = year + "05," + year + "06";
		}else if(issueMonths[awardIndex].contains("7-8")) {
			issueMonths[awardIndex] = year + "07," + year + "08";
		}else if(issueMonths[awardIndex].contains("9-10")) {
			issueMonths[awardIndex] = year + "09," + year + "10";
		}else if(issueMonths[awardIndex].contains("11-12")) {
			issueMonths[awardIndex] = year + "11," + year + "12";
		}
	}

	@Override
	public void onClick(View v) {
		if(v.getId() == R.id.open_album){
			// 1002 is the code onActivityResult checks before starting DecodeImageTask.
			startActivityForResult(new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI), 1002);
		}
		if(v.getId() == R.id.open_flash && cameraManager != null){
			// The torch state is read back from the camera's flash mode rather than stored here.
			// Turning the torch off in bright light also hides the button, matching
			// onAmbientLight.
			if(!cameraManager.getFlashMode().equals("torch")){
				cameraManager.setTorch(true);
				flashButton.setImageResource(R.mipmap.ic_flash_light_open);
			}else{
				cameraManager.setTorch(false);
				flashButton.setImageResource(R.mipmap.ic_flash_light_close);
				if(ambientLit){
					flashButton.setVisibility(View.GONE);
				}
			}
		}
	}

	/*
	* 相机是否处于空闲（未打开）状态
	* */
	@Override
	public boolean isCameraIdle(){
		// With no CameraManager yet the camera counts as idle.
		return  cameraManager != null ? (!cameraManager.isOpen()) : true;
	}
	/**
	 * 处理解码结果的异步任务
	 */
	private class DecodeImageTask extends AsyncTask<Intent, Void, ScanResult> {

		@Override
		protected void onPreExecute() {
		}

		@Override
		protected ScanResult doInBackground(Intent... intents) {
			Cursor cursor = null;
			try {
				ScanResult resultString = null;
				if(AppConfig.DEBUG){
					Log.e(TAG, "intents = " + intents);
				}
				if (intents == null || intents.length <= 0) {
					return resultString;
				}
				try {
					String[] filePathColumn = {MediaStore.Images.Media.DATA};
					cursor = getContentResolver().query(intents[0].getData(), filePathColumn,
							null, null, null);
					// A null cursor or an empty result returns null, which onPostExecute treats as
					// a failed decode.
					if (cursor == null || !cursor.moveToFirst()) {
						return resultString;
					}
					int index = cursor.getColumnIndexOrThrow(filePathColumn[0]);
					String filePath = cursor.getString(index);
					if (filePath == null) {
						filePath = ScanUtils.getImagePath(getApplicationContext(), intents[0].getData());
					}
					if(AppConfig.DEBUG) {
						Log.d(TAG, "path = " + filePath);
					}
					resultString = ScanUtils.decodeImage(filePath);
					return resultString;
				} catch (Exception e1) {
					if(AppConfig.DEBUG){
						Log.e(TAG, "ImageQrcodeDecodeTask error", e1);
					}
				}
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(ScanResult scanResult) {
			// Cleared before the result is handled, so live camera results are accepted again from
			// here on.
			decodingFromImage = false;
			if (scanResult == null) {
				scanView.setVisibility(View.VISIBLE);
				scanView.startAnimation(scanLineAnimation);
				// captureHandler is null because onResume skipped the camera, so
				// restartPreviewDelayed calls startScanner and opens it now.
				restartPreviewDelayed(0);
				Toast.makeText(QRCodeScanActivity.this, getString(R.string.decode_image_failed), Toast.LENGTH_SHORT).show();
			} else {
				handleDecodeResult(scanResult, new Bundle(), true);
			}
		}
	}

	/*
	* 用户返回后回收资源
	* */
	@Override
	public void onBackPressed(){
		// The sound pool is released before finishing; onDestroy calls releaseSoundPool again,
		// which is then a no-op.
		releaseSoundPool();
		super.onBackPressed();
		this.finish();
	}

	/*
	* 申请权限，需要说明理由时改为显示权限设置的对话框
	* */
	private void requestCameraPermission(int requestCode, String ...needPermissions){
				// If any permission needs a rationale, the settings dialog is shown instead of the
				// system request.
				for(String permission : needPermissions){
					if(shouldShowRequestPermissionRationale(permission)){
						showPermissionSettingsDialog();
						return;
					}
				}
				requestPermissions(needPermissions, requestCode);
	}

	/*
	* 显示一个提示权限打开的对话框，告诉用户需要去设置使用相机并给予相机权限
	* */
	private void showPermissionSettingsDialog(){
		// The positive button opens this app's system settings page; cancelling the dialog
		// finishes the activity.
		AlertDialog.Builder builder = new AlertDialog.Builder(this,android.R.style.Theme_DeviceDefault_Light_Dialog_Alert);
		builder.setTitle(getString(R.string.app_name));
		builder.setMessage(getString(R.string.permission_open_hint));
		builder.setPositiveButton(R.string.permission_open_btn, new DialogInterface.OnClickListener(){

			@Override
			public void onClick(DialogInterface dialogInterface, int which) {
				Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
				intent.setData(Uri.fromParts("package",getPackageName(),null));
				startActivity(intent);
			}
		});
		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				finish();
			}
		});
		builder.show();
	}

	/*
	* 显示一个对话框告诉用户打开相机失败
	* */
	private void showCameraErrorDialog(){
		// Both OK and cancel finish the activity. The dialog is kept in cameraErrorDialog so
		// onDestroy can dismiss it, and it is not shown once the activity is finishing.
		AlertDialog.Builder builder = new AlertDialog.Builder(this,android.R.style.Theme_DeviceDefault_Light_Dialog_Alert);
		builder.setTitle(getString(R.string.app_name));
		builder.setMessage(getString(R.string.camera_open_err));
		builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener(){

			@Override
			public void onClick(DialogInterface dialogInterface, int which) {
				finish();
			}
		});
		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				finish();
			}
		});
		if (!isFinishing()) {
			cameraErrorDialog = builder.show();
		}
	}

	/**
	 * These getters expose the camera, crop area and handler to collaborators; CaptureHandler
	 * receives this activity when it is constructed.
	 */
	public CameraManager getCameraManager() {
		return cameraManager;
	}

	public Rect getCropRect() {
		return cropRect;
	}

	public Handler getCaptureHandler() {
		return captureHandler;
	}

	@Override
	public void surfaceCreated(SurfaceHolder surfaceHolder) {
		if (surfaceHolder == null && AppConfig.DEBUG) {
			Log.e(TAG, "*** WARNING *** surfaceCreated() gave us a null surface!");
		}

		if(AppConfig.DEBUG){
			Log.e(TAG, "surfaceCreated");
		}

		// Only the first creation opens the camera; startScanner covers later resumes while the
		// surface still exists.
		if (!hasSurface) {
			hasSurface = true;
			if(hasCameraPermission()){
				initCamera2(surfaceHolder);
			}
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// Clearing hasSurface makes the next startScanner wait for surfaceCreated again.
		hasSurface = false;
		if (cameraManager != null){
			cameraManager.closeDriver();
		}
	}

	/*
	* 当环境光照变暗时，在电量充足或正在充电的情况下显示闪光灯按钮
	 */
	@Override
	public void onAmbientDark() {
		// 这里管理手电筒按钮的显示
		if(AppConfig.DEBUG){
			Log.d(TAG, "now is toDark");
		}
		ambientLit = false;
		// The button is shown when the battery is at 10% or more, when it is charging, or when no
		// battery manager is available. For example, 8% and not charging keeps it hidden.
		if (!isFinishing() && (batteryManager == null || batteryManager.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY) >= 10 || batteryManager.isCharging())) {
			flashButton.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onAmbientLight() {
		// 这里管理手电筒按钮的显示
		if(AppConfig.DEBUG) {
			Log.d(TAG, "now is toLight");
		}
		ambientLit = true;
		// The button stays visible while the torch is on, so the user can still switch it off.
		if (!isFinishing() && cameraManager != null && cameraManager.getFlashMode() != null && !cameraManager.getFlashMode().equals("torch") && flashButton != null) {
			flashButton.setVisibility(View.GONE);
		}
	}


	/*
	* 显示正确的发票样式
	* */
	private AlertDialog showSampleDialog(){
		View dialogView = LayoutInflater.from(this).inflate(R.layout.sample_invoice_techer,null);
		ZoomImageView zoomImageView = dialogView.findViewById(R.id.imageView);
		zoomImageView.setImageDrawable(getResources().getDrawable(R.drawable.invoice_sample));
		zoomImageView.setMaxZoom(4f);
		sampleDialog = new AlertDialog.Builder(QRCodeScanActivity.this,R.style.WinnerDialog)
				.setTitle(R.string.picture_title_dialog)
				.setView(dialogView)
				.setPositiveButton(R.string.close_dialog, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						restartPreviewDelayed(500);
						sampleDialog.dismiss();
					}
				}).create();
		sampleDialog.setCancelable(false);
		return sampleDialog;
	}

	/*
	 * 显示中奖信息的对话框
	 * */
	private AlertDialog showWinnerDialog(String message){
		View dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_winner_message,null);
		TextView textView = dialogView.findViewById(R.id.dialog_message_textView);
		textView.setText(message);

		View relativeLayout = dialogView.findViewById(R.id.ad_dialog);

		AdSize adSize = new AdSize(200, 200);
		AdView adView = new AdView(this);
		adView.setAdSize(adSize);
		adView.setAdUnitId(getResources().getString(R.string.adapter_banner_ad_unit_id));
		((RelativeLayout) relativeLayout).addView(adView);
		AdRequest adRequest = new AdRequest.Builder().build();
		adView.loadAd(adRequest);

		winnerDialog = new AlertDialog.Builder(QRCodeScanActivity.this,R.style.WinnerDialog)
				.setTitle(R.string.title_dialog)
				.setView(dialogView)
				.setPositiveButton(R.string.close_dialog, new DialogInterface.OnClickListener(){
					@Override
					public void onClick(DialogInterface dialog, int which) {
						hasWon = false;
						restartPreviewDelayed(500);
						winnerDialog.dismiss();
					}
				}).create();
		winnerDialog.setCancelable(false);
		if(AppConfig.PLAY_SOUND && hasWon){
			playCongratulationSound();
		}
		return winnerDialog;
	}

	/*
	 * 延迟重启预览，并稍后恢复提示文字
	 * */
	public void restartPreviewDelayed(long delayMS) {
		if (captureHandler != null) {
			captureHandler.sendEmptyMessageDelayed(R.id.restart_preview, delayMS);
		} else {
			// onResume skipped the camera while a gallery image was decoded; it opens now.
			startScanner();
		}

		// The hint text is restored 1.5 s later whichever branch ran, through the background
		// handler.
		congratulationHandler.sendEmptyMessageDelayed(0,1500);
	}

	/**
	 * Runs on handlerThread; message 0 posts the hint-text reset back to the UI thread, since
	 * views may only be changed there.
	 */
	class CongratulationHandler extends Handler{

		CongratulationHandler(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(Message message) {
			super.handleMessage(message);
			switch (message.what){
				case 0:
					QRCodeScanActivity.this.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							congratulationsText.setText(getResources().getText(R.string.congratulation_hint));
							congratulationsText.setTextColor(getResources().getColor(R.color.actionbar_text_color,null));
						}
					});
					break;
				default:
					if(AppConfig.DEBUG){
						Log.e(TAG, "Invalid message type");
					}
					break;
			}
		}
	}

	private boolean loadFullScreenAd(){
		// Math.random is in [0,1); multiplied by 5 and cast it gives 0–4, so randomValue is 1–5.
		randomValue = 1 + (int)(Math.random() * ((5 - 1) + 1));
		if(randomValue <= 5){
			if(adRequest == null){
				adRequest = new AdRequest.Builder().build();
			}
			// The request is built once and reused; the result arrives at
			// interstitialLoadCallback.
			InterstitialAd.load(this,getString(R.string.full_screen_ad_unit_id), adRequest, interstitialLoadCallback);
			adShown = true;
		}
		return adShown;
	}

	//插页广告接收广告单元
	InterstitialAdLoadCallback interstitialLoadCallback = new InterstitialAdLoadCallback() {
		@Override
		public void onAdLoaded(InterstitialAd interstitialAd) {
			onInterstitialLoaded(interstitialAd);
		}

		public void onInterstitialLoaded(InterstitialAd interstitialAd) {
			fullScreenAd = interstitialAd;
			fullScreenAd.setFullScreenContentCallback(fullScreenCallback);
			Log.i(TAG, "onAdLoaded");
		}

		@Override
		public void onAdFailedToLoad(LoadAdError loadAdError) {
			Log.i(TAG, loadAdError.getMessage());
			fullScreenAd = null;
		}
	};

	//广告显示结果
	FullScreenContentCallback fullScreenCallback = new FullScreenContentCallback(){
		@Override
		public void onAdDismissedFullScreenContent() {
			Log.d("TAG", "The ad was dismissed.");
		}

		@Override
		public void onAdFailedToShowFullScreenContent(AdError adError) {
			Log.d("TAG", "The ad failed to show.");
		}

		@Override
		public void onAdShowedFullScreenContent() {
			Log.d("TAG", "The ad was shown.");
		}
	};
}
