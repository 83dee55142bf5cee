/*
 * Number pad inflated from XML that turns taps on its twelve child buttons into integer codes for
 * one KeyTapListener: digits 0 to 9 as themselves, back as -1 and enter as -2. onFinishInflate
 * looks the buttons up by id and gives them all one shared click handler that maps the id to its
 * code.
 */
package app.lock.security;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

public class KeyPad extends LinearLayout {

	View mOne;
	View mTwo;
	View mThree;
	View mFour;
	View mFive;
	View mSix;
	View mSeven;
	View mEight;
	View mNine;
	View mZero;
	View mBack;

	View mDone;

	KeyTapListener mKeyListener;

	/**
	 * Taps while no listener is set are dropped.
	 */
	public void setKeyListener(KeyTapListener keyListener) {
		this.mKeyListener = keyListener;
	}

	View.OnClickListener mOnClick = new OnClickListener() {

		@Override
		public void onClick(View v) {
			if (mKeyListener != null) {
				switch (v.getId()) {
					case R.id.zero:
						mKeyListener.onKeyClick(0);
						break;
					case R.id.one:
						mKeyListener.onKeyClick(1);
						break;
					case R.id.two:
						mKeyListener.onKeyClick(2);
						break;
					case R.id.three:
						mKeyListener.onKeyClick(3);
						break;
					case R.id.four:
						mKeyListener.onKeyClick(4);
						break;
					case R.id.five:
						mKeyListener.onKeyClick(5);
						break;
					case R.id.six:
						mKeyListener.onKeyClick(6);
						break;
					case R.id.seven:
						mKeyListener.onKeyClick(7);
						break;
					case R.id.eight:
						mKeyListener.onKeyClick(8);
						break;
					case R.id.nine:
						mKeyListener.onKeyClick(9);
						break;
					case R.id.back:
						// Negative codes keep the two non-digit keys apart from every digit.
						mKeyListener.onKeyClick(-1);
						break;
					case R.id.enter:
						mKeyListener.onKeyClick(-2);
						break;
				}
			}
		}
	};

	/**
	 * Runs once the XML children exist; the layout must contain all twelve ids, since a missing
	 * one leaves a null view and its setOnClickListener call fails.
	 */
	@Override
	protected void onFinishInflate() {
		mOne = findViewById(R.id.one);
		mOne.setOnClickListener(mOnClick);
		mTwo = findViewById(R.id.two);
		mTwo.setOnClickListener(mOnClick);
		mThree = findViewById(R.id.three);
		mThree.setOnClickListener(mOnClick);
		mFour = findViewById(R.id.four);
		mFour.setOnClickListener(mOnClick);
		mFive = findViewById(R.id.five);
		mFive.setOnClickListener(mOnClick);
		mSix = findViewById(R.id.six);
		mSix.setOnClickListener(mOnClick);
		mSeven = findViewById(R.id.seven);
		mSeven.setOnClickListener(mOnClick);
		mEight = findViewById(R.id.eight);
		mEight.setOnClickListener(mOnClick);
		mNine = findViewById(R.id.nine);
		mNine.setOnClickListener(mOnClick);
		mZero = findViewById(R.id.zero);
		mZero.setOnClickListener(mOnClick);
		mBack = findViewById(R.id.back);
		mBack.setOnClickListener(mOnClick);
		mDone = findViewById(R.id.enter);
		mDone.setOnClickListener(mOnClick);
		super.onFinishInflate();
	}

	/**
	 * Only the two-argument constructor used for XML inflation is defined.
	 */
	public KeyPad(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public interface KeyTapListener {
		void onKeyClick(int number);
	}
}
