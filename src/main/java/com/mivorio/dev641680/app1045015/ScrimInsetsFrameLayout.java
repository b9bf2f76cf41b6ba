/*
 * Frame layout that paints a drawable over the system-window inset areas (top, bottom, left and
 * right strips) around its children. The drawable comes from a styled attribute. fitSystemWindows
 * records the insets and enables drawing only when a drawable exists, and draw then fills the four
 * strips after the normal content.
 */
package com.mivorio.dev641680.app1045015;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class ScrimInsetsFrameLayout extends FrameLayout {
	public interface InsetsCallback {}

	private Drawable	statusBarBackground;
	private Rect		lastInsets;
	private Rect		scrimRect;

	@SuppressWarnings("unused")
	private InsetsCallback	insetsCallback;

	/**
	 * Both constructors create the reusable rectangle before reading attributes, so draw never
	 * allocates.
	 */
	public ScrimInsetsFrameLayout(final Context context, final AttributeSet attrs) {
		super(context, attrs);

		scrimRect = new Rect();
		initAttributes(context, attrs, 0);
	}

	public ScrimInsetsFrameLayout(final Context context, final AttributeSet attrs, final int defStyle) {
		super(context, attrs, defStyle);

		scrimRect = new Rect();
		initAttributes(context, attrs, defStyle);
	}

	private void initAttributes(final Context context, final AttributeSet attrs, final int defStyle) {
		final TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.ScrimInsetsFrameLayout, defStyle, 0);
		if (array == null) {
			return;
		}

		statusBarBackground = array.getDrawable(0);
		array.recycle();

		// Drawing starts turned off. Only fitSystemWindows turns it on, once there are insets and
		// a drawable.
		setWillNotDraw(true);
	}

	@Override
	public void draw(final Canvas canvas) {
		// The children are drawn first, so the scrim strips end up on top of them.
		super.draw(canvas);
		final int width = getWidth();
		final int height = getHeight();
		if ((lastInsets != null) && (statusBarBackground != null)) {
			final int sc = canvas.save();
			// Translating by the scroll offset keeps the strips fixed to the visible area instead
			// of moving with scrolled content.
			canvas.translate(getScrollX(), getScrollY());

			scrimRect.set(0, 0, width, lastInsets.top);
			statusBarBackground.setBounds(scrimRect);
			statusBarBackground.draw(canvas);

			scrimRect.set(0, (height - lastInsets.bottom), width, height);
			statusBarBackground.setBounds(scrimRect);
			statusBarBackground.draw(canvas);

			// The side strips run from the bottom of the top strip to the top of the bottom strip,
			// so the corners are not painted twice. Example: with height 1920, top 75 and bottom
			// 144, the left strip spans y 75 to 1776 and is as wide as the left inset.
			scrimRect.set(0, lastInsets.top, lastInsets.left, (height - lastInsets.bottom));
			statusBarBackground.setBounds(scrimRect);
			statusBarBackground.draw(canvas);

			scrimRect.set((width - lastInsets.right), lastInsets.top, width, (height - lastInsets.bottom));
			statusBarBackground.setBounds(scrimRect);
			statusBarBackground.draw(canvas);

			canvas.restoreToCount(sc);
		}
	}

	@Override
	protected boolean fitSystemWindows(final Rect insets) {
		lastInsets = new Rect(insets);
		// `!=` and `==` group left to right, so this is (statusBarBackground != null) == false.
		// Drawing stays off only when there is no drawable.
		setWillNotDraw(statusBarBackground != null == false);
		android.support.v4.view.ViewCompat.postInvalidateOnAnimation(this);
		// Returns true without calling super, so the insets are not applied as padding here and
		// are reported as consumed.
		return true;
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		if (statusBarBackground != null) {
			// Makes this view the drawable's callback so the drawable's invalidations reach it.
			// Detaching clears this so the drawable no longer refers to the view.
			statusBarBackground.setCallback(this);
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		if (statusBarBackground != null) {
			statusBarBackground.setCallback(null);
		}
	}

	public void setOnInsetsCallback(final InsetsCallback insetsCallback) {
		this.insetsCallback = insetsCallback;
	}
}
