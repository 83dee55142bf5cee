/*
 * Lets the user choose a 4-digit PIN by entering it twice on a KeyPad while four dot views show
 * how many digits are in. When both entries match, the PIN is saved under "pin" in the "app"
 * preferences. The screen then either closes or, on the first launch of the app, moves on to
 * EmailSetupActivity with the same launchapp flag. If the entries differ, everything resets and
 * the user must enter the first PIN again.
 */
package app.lock.security;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Timer;
import java.util.TimerTask;

public class PINSetupActivity extends BaseActivity {

    /**
     * Digits of the entry in progress, at most KEY_LENGTH long.
     */
    String mPin = "";
    /**
     * The first full entry. It is null before one exists and is set to an empty string after a
     * mismatch; TextUtils.isEmpty treats both as "no first PIN yet".
     */
    String mFirstPin;
    public static final int KEY_LENGTH = 4;
    TextView mTitle;
    boolean mFirstLaunch = false;

    KeyPad mKeyPad;
    KeyPad.KeyTapListener mKeyListener;

    View mV1, mV2, mV3, mV4;
    View[] mNumbers;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pin_setup);
        init();

    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    private void init() {
        // The launchapp extra marks the first-run setup flow. That flow hides the Up button and
        // continues to email setup instead of just closing.
        mFirstLaunch = getIntent().getBooleanExtra("launchapp", false);
        if (!mFirstLaunch)
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        mKeyPad = findViewById(R.id.keypad);
        mTitle = findViewById(R.id.title_pin);
        mKeyListener = new KeyPad.KeyTapListener() {
            @Override
            public void onKeyClick(int i) {
                // The KeyPad reports -1 for delete and a digit for anything 0 or higher; any other
                // negative key matches neither branch and does nothing.
                int len = mPin.length();

                Utils.Log("a1", "length : " + len);

                if (i == -1) {
                    if (len > 0) {
                        mPin = mPin.substring(0, len - 1);
                        int l1 = mPin.length();
                        // After every change, dots up to the new length are shown filled and the
                        // rest empty; deleting from 3 digits fills dots 0 and 1.
                        for (int j = 0; j < mNumbers.length; j++) {
                            if (j < l1) {
                                mNumbers[j].setBackgroundResource(R.drawable.entered_pin);
                            } else {
                                mNumbers[j].setBackgroundResource(R.drawable.empty_pin);
                            }
                        }
                    }
                } else if (i >= 0) {
                    // Digits pressed after the fourth are ignored.
                    if (len < KEY_LENGTH) {
                        mPin = mPin + i;

                        int l1 = mPin.length();
                        for (int j = 0; j < mNumbers.length; j++) {
                            if (j < l1) {
                                mNumbers[j].setBackgroundResource(R.drawable.entered_pin);
                            } else {
                                mNumbers[j].setBackgroundResource(R.drawable.empty_pin);
                            }
                        }
                        if (l1 == KEY_LENGTH) {
                            // First full entry is kept, the second one must confirm it
                            if (TextUtils.isEmpty(mFirstPin)) {
                                mFirstPin = mPin;
                                mPin = "";
                                mTitle.setText(R.string.confirm_pin);
                                // mPin is already cleared, but the dots stay filled for 500 ms so
                                // the user sees the fourth digit land before the confirm prompt.
                                final Timer t = new Timer();
                                t.schedule(new TimerTask() {
                                    @Override
                                    public void run() {
                                        // One task only, so the timer's thread ends after it.
                                        t.cancel();
                                        // Timer tasks run off the UI thread, so the redraw is
                                        // posted back to it. It uses the current mPin length, so
                                        // digits typed during the 500 ms still show.
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                int l1 = mPin.length();
                                                for (int j = 0; j < mNumbers.length; j++) {
                                                    if (j < l1) {
                                                        mNumbers[j].setBackgroundResource(R.drawable.entered_pin);
                                                    } else {
                                                        mNumbers[j].setBackgroundResource(R.drawable.empty_pin);
                                                    }
                                                }
                                            }
                                        });
                                    }
                                }, 500);

                            } else if (TextUtils.equals(mFirstPin, mPin)) {
                                Toast.makeText(PINSetupActivity.this, getString(R.string.pin_confirmed), Toast.LENGTH_SHORT).show();
                                // The PIN is stored only after both entries match, and commit
                                // writes it synchronously before the screen finishes.
                                getSharedPreferences("app", Context.MODE_PRIVATE).edit().putString("pin", mPin).commit();
                                if (mFirstLaunch) {
                                    Intent i2 = new Intent(PINSetupActivity.this, EmailSetupActivity.class);
                                    i2.putExtra("launchapp", mFirstLaunch);
                                    startActivity(i2);
                                    finish();
                                } else
                                    finish();
                            } else {
                                // A mismatch clears both entries and restores the set-PIN title,
                                // so the next full entry counts as a new first PIN.
                                mFirstPin = "";
                                mPin = "";
                                mTitle.setText(R.string.set_pin);
                                Toast.makeText(PINSetupActivity.this, getString(R.string.pin_mismatch), Toast.LENGTH_SHORT).show();
                                for (int j = 0; j < mNumbers.length; j++) {
                                    mNumbers[j].setBackgroundResource(R.drawable.empty_pin);
                                }
                            }
                        }
                    }
                }
            }
        };
        mKeyPad.setKeyListener(mKeyListener);

        mV1 = findViewById(R.id.num1);
        mV2 = findViewById(R.id.num2);
        mV3 = findViewById(R.id.num3);
        mV4 = findViewById(R.id.num4);
        // Dot order follows digit order; the redraw loops index this array by digit position, so
        // it must hold KEY_LENGTH views.
        mNumbers = new View[]{mV1, mV2, mV3, mV4};
    }

}
