/*
 * Runs a PIN lock screen. Each key tap edits an in-memory digit buffer, and once the buffer
 * reaches PINSetupActivity.KEY_LENGTH digits it is checked against the PIN saved in prefs "app"
 * and then cleared. A match calls unlock and a mismatch shows a toast. After every tap the four
 * dot views are redrawn to match the buffer length.
 */
package app.lock.security;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import com.eftimoff.patternview.PatternView;

/**
 * Lock screen asking for the PIN stored under "pin" in prefs "app". Subclasses override unlock,
 * which runs when the four digits entered match it.
 */
public class LockbaseActivity extends BaseActivity {

	String mPin = "";
	KeyPad mKeyPad;
	View[] mNumbers;
	PatternView mPattern;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_lock);
		init();
	}

	public void init() {
		mKeyPad = findViewById(R.id.keypad);
		mNumbers = new View[]{findViewById(R.id.num1), findViewById(R.id.num2),
				findViewById(R.id.num3), findViewById(R.id.num4)};
		mKeyPad.setKeyListener(new KeyPad.KeyTapListener() {
			@Override
			public void onKeyClick(int i) {
				int len = mPin.length();
				// A key of -1 removes the last digit. A delete on an empty buffer, or a digit
				// tapped once the buffer is full, changes nothing.
				if (i == -1 && len > 0) {
					mPin = mPin.substring(0, len - 1);
				} else if (i >= 0 && len < PINSetupActivity.KEY_LENGTH) {
					mPin = mPin + i;
				}
				if (mPin.length() == PINSetupActivity.KEY_LENGTH) {
					String pin = getSharedPreferences("app", Context.MODE_PRIVATE).getString("pin", "");
					boolean right = TextUtils.equals(pin, mPin);
					// The buffer is cleared before the result is acted on, so the next attempt
					// starts empty. For example, taps 1, 2, 3, 4 against a stored "1234" match,
					// clear the buffer, run unlock, and leave every dot empty.
					mPin = "";
					if (right) {
						unlock();
					} else {
						Toast.makeText(LockbaseActivity.this, getString(R.string.wrong_pin), Toast.LENGTH_SHORT).show();
					}
				}
				for (int j = 0; j < mNumbers.length; j++) {
					mNumbers[j].setBackgroundResource(j < mPin.length() ? R.drawable.entered_pin : R.drawable.empty_pin);
				}
			}
		});
	}

	public void unlock() {
	}
}
