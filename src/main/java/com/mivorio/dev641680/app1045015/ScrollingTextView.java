/*
 * Text view that always reports itself as focused and passes on only focus gains. TextView runs
 * its marquee only for a focused or selected view, so this lets marquee text keep scrolling
 * without real focus.
 */
package com.mivorio.dev641680.app1045015;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.TextView;

public class ScrollingTextView extends TextView {
	public ScrollingTextView(final Context context) {
		super(context);
	}

	public ScrollingTextView(final Context context, final AttributeSet attrs) {
		super(context, attrs);
	}

	public ScrollingTextView(final Context context, final AttributeSet attrs, final int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public boolean isFocused() {
		return true;
	}

	@Override
	protected void onFocusChanged(final boolean focused,
			final int direction,
			final Rect previouslyFocusedRect) {
		// A loss of focus is not passed to TextView, which would otherwise stop the marquee.
		if (focused) {
			super.onFocusChanged(focused, direction, previouslyFocusedRect);
		}
	}

	@Override
	public void onWindowFocusChanged(final boolean focused) {
		// Window focus loss is dropped for the same reason, so the marquee keeps running when the
		// window loses focus.
		if (focused) {
			super.onWindowFocusChanged(focused);
		}
	}
}
