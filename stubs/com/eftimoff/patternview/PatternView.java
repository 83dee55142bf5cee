// Stand-in for the pattern lock view library: a plain view that the lock layout can inflate.
// Nothing in the app calls its members.
package com.eftimoff.patternview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class PatternView extends View {

	public PatternView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
