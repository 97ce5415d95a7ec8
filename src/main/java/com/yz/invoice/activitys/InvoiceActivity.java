/*
 * Displays the award numbers for one of two months, taken from an AwardInfo passed in the
 * launching Intent, and checks three-character entries typed on an InputButtonView against them.
 * initViews loads the data and builds the views, the sound pool and a month-picker dialog;
 * applyPrizeResult then copies month 0 into the matching fields and enables input. Each key press
 * arrives through onInput, and the third one triggers checkWinningNumber, which writes a verdict
 * into the entry field and, on a match, vibrates and plays a sound. Choosing a month in the dialog
 * calls showPrize to swap the matching fields to that month. The sound setting lives in the static
 * AppConfig.soundEnabled: it is read from preferences at start, flipped from the menu and saved in
 * onDestroy.
 */
package com.yz.invoice.activitys;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.media.SoundPool;
import android.os.Build;
import android.os.Bundle;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.yz.invoice.Keyboards.InputButtonView;
import com.yz.invoice.R;
import com.yz.invoice.utils.AppConfig;
import com.yz.invoice.utils.PreferenceUtil;

import models.AwardInfo;

public class InvoiceActivity extends AppCompatActivity implements InputButtonView.PineInputListener {
    private String className = InvoiceActivity.class.getName();
    private TextView monthView;
    private TextView specialAwardView, specialNumberView, topAwardView, sixAwardView;

    private Context context;

    private InputButtonView inputButtonView;

    private EditText inputView;
    /**
     * Number of characters typed into the current entry, from 0 to 3; 0 means the gray placeholder
     * is still showing.
     */
    private int inputCount = 0;
    public SoundPool.Builder soundPoolBuilder;
    public SoundPool soundPool;
    /**
     * Sound id returned by SoundPool.load, which playCongratulation passes back to play.
     */
    private int soundId;
    private AwardInfo prizeResult;
    private Vibrator vibrator;
    private String specialAwardNumber, specialNumber;
    /**
     * Comma-split lists for the selected month, compared by checkWinningNumber; empty arrays when
     * the source list is null.
     */
    private String[] topNumbers, sixNumbers;
    private AlertDialog.Builder dialogBuilder;
    private AlertDialog dialog;
    /**
     * The adapter is built on this same array, so applyPrizeResult fills the two dialog rows by
     * writing these slots with the month labels for indexes 0 and 1.
     */
    private String[] dialogItems = new String[]{"", ""};
    private ListView listView;
    private PreferenceUtil preferenceUtil;
    private Menu optionsMenu;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.invoice_activity);
        initViews();
    }

    /**
     * Builds a pool of up to five streams and starts loading the congratulation clip, returning
     * its id; loading is asynchronous, so an early play call may stay silent.
     */
    private int initSoundPool() {
        // 建立音效池（的建造器）
        soundPoolBuilder = new SoundPool.Builder();
        soundPoolBuilder.setMaxStreams(5); // 設定同時播放的最大串流數
        AudioAttributes.Builder audioAttributesBuilder = new AudioAttributes.Builder();
        // 設定音效池的屬性
        soundPoolBuilder.setAudioAttributes(audioAttributesBuilder.build());
        // 生成 SoundPool 物件
        soundPool = soundPoolBuilder.build();
        // 載入 raw 資源裡的音效檔
        return soundPool.load(getApplicationContext(), R.raw.congratulation, 0);
    }

    private void initViews() {
        // Set first because the preference helper, the dialog builder and the list adapter all
        // take this context.
        context = this;

        loadPrizeFromIntent();
        vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);

        soundId = initSoundPool();

        monthView = findViewById(R.id.month);
        specialAwardView = findViewById(R.id.special_award);
        specialNumberView = findViewById(R.id.special_number);
        topAwardView = findViewById(R.id.top_award);
        sixAwardView = findViewById(R.id.six_award);

        inputButtonView = findViewById(R.id.input_button_view);
        inputButtonView.setOnPineInputListener(this);
        // Keys stay disabled until applyPrizeResult has non-null data, so checkWinningNumber never
        // runs before the number fields are filled.
        inputButtonView.setInputEnabled(false);

        inputView = findViewById(R.id.invoice_input);
        inputView.setText(getString(R.string.default_input_description));
        inputView.setTextColor(Color.GRAY);

        preferenceUtil = new PreferenceUtil(context);
        AppConfig.soundEnabled = preferenceUtil.getBoolean(AppConfig.SOUND_KEY);

        dialogBuilder = new AlertDialog.Builder(context);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.dialog_listview, null);
        dialogBuilder.setView(view);
        dialogBuilder.setTitle(getString(R.string.default_dialog_title));
        listView = view.findViewById(R.id.listView1);
        // Each row of simple_list_item_1 is a TextView, which the item click listener relies on
        // when it reads the chosen row's text.
        ArrayAdapter<String> adapter = new ArrayAdapter<>(context, android.R.layout.simple_list_item_1, dialogItems);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AwardItemClickListener());
        dialog = dialogBuilder.create();

        // Runs last, after the views and the dialog exist; with no AwardInfo extra it returns
        // early and input stays disabled.
        applyPrizeResult(prizeResult);
    }

    private void loadPrizeFromIntent() {
        Intent intent = getIntent();
        prizeResult = (AwardInfo) intent.getSerializableExtra(AppConfig.INVOICE_DATA_KEY);
    }

    /**
     * Always selects month 0; showPrize performs the same field updates for a chosen index but
     * leaves the input state alone.
     */
    private void applyPrizeResult(AwardInfo result) {
        prizeResult = result;
        if (prizeResult == null) {
            return;
        }

        if (monthView != null)
            monthView.setText(prizeResult.getMonth(0));
        dialogItems[0] = prizeResult.getMonth(0);
        dialogItems[1] = prizeResult.getMonth(1);
        if (specialAwardView != null && specialNumberView != null && topAwardView != null && sixAwardView != null) {
            specialAwardView.setText(getString(R.string.special_award_title) + prizeResult.getSpecialAwardNumber(0));
            specialNumberView.setText(getString(R.string.special_number_title) + prizeResult.getSpecialNumber(0));
            topAwardView.setText(getString(R.string.top_number_title) + prizeResult.getTopNumbers(0));
            sixAwardView.setText(getString(R.string.six_award_title) + prizeResult.getAddSixNumbers(0));
        }
        specialAwardNumber = prizeResult.getSpecialAwardNumber(0);
        specialNumber = prizeResult.getSpecialNumber(0);
        // Top and six numbers arrive as comma-separated lists; a null list leaves none to match.
        if (prizeResult.getTopNumbers(0) != null) {
            // For example "123,456" becomes {"123", "456"}; entries keep any spaces found around
            // the commas.
            topNumbers = prizeResult.getTopNumbers(0).split(",");
        } else {
            topNumbers = new String[0];
        }
        if (prizeResult.getAddSixNumbers(0) != null) {
            sixNumbers = prizeResult.getAddSixNumbers(0).split(",");
        } else {
            sixNumbers = new String[0];
        }

        if (inputButtonView != null) {
            inputButtonView.setInputEnabled(true);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        optionsMenu = menu;
        getMenuInflater().inflate(R.menu.main, menu);
        if (optionsMenu != null) {
            // When sound is enabled the speaker_off icon is set, otherwise speaker_on.
            optionsMenu.findItem(R.id.speaker).setIcon(ContextCompat.getDrawable(this, AppConfig.soundEnabled ? R.mipmap.speaker_off : R.mipmap.speaker_on));
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() != R.id.speaker) {
            return super.onOptionsItemSelected(item);
        }
        toggleSpeaker();
        return true;
    }

    private void toggleSpeaker() {
        // Only the in-memory flag changes here; onDestroy writes it to preferences.
        AppConfig.soundEnabled = !AppConfig.soundEnabled;
        if (optionsMenu != null) {
            optionsMenu.findItem(R.id.speaker).setIcon(ContextCompat.getDrawable(this, AppConfig.soundEnabled ? R.mipmap.speaker_off : R.mipmap.speaker_on));
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // releaseSoundPool nulls the pool, so this second release after onBackPressed does
        // nothing.
        releaseSoundPool();
        if (preferenceUtil != null) {
            preferenceUtil.putBoolean(AppConfig.SOUND_KEY, AppConfig.soundEnabled);
        }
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
    public void onInput(String signCode) {
        // A fourth key press starts a new entry: the field is cleared, the new key becomes its
        // first character and the count drops to 1, so no check runs until two more keys follow.
        if (inputCount >= 3 || inputView == null) {
            inputCount = 0;
            inputView.setText("");
            inputView.setText(inputView.getText() + signCode);
            inputCount++;
            return;
        }
        // The first key replaces the gray placeholder text and switches the text to black.
        if (inputCount == 0) {
            inputView.setTextColor(getResources().getColor(R.color.colorBlack));
            inputView.setText(signCode);
        } else {
            inputView.setText(inputView.getText() + signCode);
        }
        inputCount++;

        // The check runs only on the third character; for example, keys 6, 7, 8 show "678" and
        // then trigger the comparison.
        if (inputCount == 3 && inputView.getText() != null) {
            checkWinningNumber(inputView.getText().toString());
        }
    }

    /**
     * Compares the entry with the last three characters of the special award and special numbers,
     * then the top numbers; six numbers are compared whole. Each number needs at least three
     * characters for substring to succeed; for example, with specialAwardNumber "12345678",
     * substring(5, 8) gives "678", so the entry "678" matches.
     */
    private void checkWinningNumber(String inputNumber) {
        boolean isWin = true;
        if (specialAwardNumber.substring(specialAwardNumber.length() - 3, specialAwardNumber.length()).equalsIgnoreCase(inputNumber)) {
            inputView.setText(getString(R.string.default_special_message) + inputNumber);
        } else if (specialNumber.substring(specialNumber.length() - 3, specialNumber.length()).equalsIgnoreCase(inputNumber)) {
            inputView.setText(getString(R.string.default_special_message_) + inputNumber);
        } else {
            // Reset here because the special checks failed; a match in either loop sets it back to
            // true.
            isWin = false;
            for (String number : topNumbers) {
                if (number.substring(number.length() - 3, number.length()).equalsIgnoreCase(inputNumber)) {
                    inputView.setText(getString(R.string.default_top_message) + inputNumber);
                    isWin = true;
                    break;
                }
            }
            // This loop runs even after a top-number match, so a six-number match replaces the top
            // message.
            for (String number : sixNumbers) {
                if (number.equalsIgnoreCase(inputNumber)) {
                    inputView.setText(getString(R.string.default_six_message) + inputNumber);
                    isWin = true;
                    break;
                }
            }
        }
        if (!isWin) {
            inputView.setText(getString(R.string.default_no_message) + inputNumber);
        } else {
            // VibrationEffect requires API 26; older devices use the deprecated vibrate with a
            // duration, 500 ms in both paths.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                vibrator.vibrate(VibrationEffect.createOneShot(500, VibrationEffect.DEFAULT_AMPLITUDE));
            } else {
                vibrator.vibrate(500);
            }
            playCongratulation();
        }
    }

    private void releaseSoundPool() {
        // Nulling the field inside the lock keeps a second call from releasing the same pool
        // twice.
        synchronized (this) {
            if (soundPool != null) {
                soundPool.release();
                soundPool = null;
            }
        }
    }

    public void playCongratulation() {
        // Does nothing once the pool is released or while sound is turned off.
        if (soundPool != null && AppConfig.soundEnabled) {
            // 播放載入 SoundPool 裡面的聲音檔
            soundPool.play(soundId, 1f, 1f, 0, 0, 1.2f);
        }
    }

    @Override
    public void onMonthClick() {
        // The dialog rows are filled only once prize data exists, and the check keeps a tap from
        // reopening a dialog that is already showing.
        if (prizeResult != null && !dialog.isShowing()) {
            dialog.show();
        }
    }

    @Override
    public void onClearClick() {
        inputView.setText(getString(R.string.default_input_description));
        inputView.setTextColor(Color.GRAY);
        // With the count at 0, the next key press replaces the placeholder rather than appending
        // to it.
        inputCount = 0;
    }

    private class AwardItemClickListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView parent, View view, int index, long id) {
            // The row index (0 or 1) is the month index passed to every AwardInfo getter in
            // showPrize.
            showPrize(index);
            Toast.makeText(context, "您選擇" + ((TextView) view).getText().toString(), Toast.LENGTH_SHORT).show();
            dialog.dismiss();
        }
    }

    /**
     * Changes the displayed and compared numbers without clearing the entry field or resetting
     * inputCount, so a partly typed entry is checked against the newly chosen month.
     */
    private void showPrize(int index) {
        if (prizeResult == null)
            return;
        if (monthView != null && specialAwardView != null && specialNumberView != null && topAwardView != null && sixAwardView != null) {
            monthView.setText(prizeResult.getMonth(index));
            specialAwardView.setText(getString(R.string.special_award_title) + prizeResult.getSpecialAwardNumber(index));
            specialNumberView.setText(getString(R.string.special_number_title) + prizeResult.getSpecialNumber(index));
            topAwardView.setText(getString(R.string.top_number_title) + prizeResult.getTopNumbers(index));
            sixAwardView.setText(getString(R.string.six_award_title) + prizeResult.getAddSixNumbers(index));
        }
        specialAwardNumber = prizeResult.getSpecialAwardNumber(index);
        specialNumber = prizeResult.getSpecialNumber(index);
        if (prizeResult.getTopNumbers(index) != null) {
            topNumbers = prizeResult.getTopNumbers(index).split(",");
        } else {
            topNumbers = new String[0];
        }
        if (prizeResult.getAddSixNumbers(index) != null) {
            sixNumbers = prizeResult.getAddSixNumbers(index).split(",");
        } else {
            sixNumbers = new String[0];
        }
    }

    @Override
    public void onBackPressed() {
        // Reports RESULT_OK to the caller whatever was checked; it is set before super finishes.
        setResult(Activity.RESULT_OK);
        super.onBackPressed();
        // Released after super.onBackPressed, so no congratulation sound can play once the
        // activity has begun finishing.
        releaseSoundPool();
        finish();
    }
}
