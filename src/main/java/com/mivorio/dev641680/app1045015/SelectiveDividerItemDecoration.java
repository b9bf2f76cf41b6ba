/*
 * RecyclerView decoration for a linear list that draws the theme's list divider only before items
 * that ask for one, and adds padding at the two ends of the list. getItemOffsets reserves room at
 * the leading edge of each item for the paddings and the divider, and onDraw paints the divider at
 * that edge. Both ask shouldDivide, which lets a DividableItem view holder decide and otherwise
 * uses drawDefault. Neither gives the first item a divider: offsets skip adapter position 0, and
 * drawing skips the first attached child.
 */
package com.mivorio.dev641680.app1045015;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;

public class SelectiveDividerItemDecoration
extends RecyclerView.ItemDecoration {

	/**
	 * Comes from the theme's listDivider. Its intrinsic height (vertical) or width (horizontal) is
	 * both the gap reserved in getItemOffsets and the thickness drawn in onDraw.
	 */
	private Drawable divider;
	private int orientation;
	/**
	 * When true, the leading list padding goes on position 1 instead of position 0.
	 */
	private boolean skipFirstItem;
	private boolean drawDefault;
	/**
	 * defaultPadding is added before every dividable item, and padding goes at the ends of the
	 * list. Both start as material_padding.
	 */
	private int defaultPadding;
	private int padding;
	
	/**
	 * Reads android.R.attr.listDivider through the given attrs and the context theme. Any
	 * orientation other than LinearLayoutManager.VERTICAL or HORIZONTAL throws
	 * IllegalArgumentException.
	 */
	public SelectiveDividerItemDecoration(Context context, AttributeSet attrs, int orientation) {
		final TypedArray ta = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.listDivider});
        this.divider = ta.getDrawable(0);
        ta.recycle();
		
        if (orientation != LinearLayoutManager.VERTICAL && orientation != LinearLayoutManager.HORIZONTAL) {
			throw new IllegalArgumentException("invalid orientation");
		}
		this.orientation = orientation;
		skipFirstItem = true;
		defaultPadding = context.getResources().getDimensionPixelOffset(R.dimen.material_padding);
		padding = defaultPadding;
	}
	
	/**
	 * A holder that implements DividableItem decides for itself; any other holder gets
	 * drawDefault.
	 */
	private boolean shouldDivide(View view, RecyclerView parent) {
		RecyclerView.ViewHolder holder = parent.getChildViewHolder(view);
		if (holder instanceof DividableItem) {
			return ((DividableItem)holder).isDividable();
		}
		return drawDefault;
	}
	
	@Override
	public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
		int position = parent.getChildLayoutPosition(view);
		int itemCount = parent.getAdapter().getItemCount();
		int start = 0;
		int end = 0;
		// With skipFirstItem true, a two-item list has position 1 as both its first padded item
		// and its last item. The else-if then gives it only the leading padding and never the
		// trailing one.
		if (position == (skipFirstItem ? 1 : 0)) {
			start = padding;
			end = 0;
		}
		else if (position == parent.getAdapter().getItemCount() - 1) {
			end = padding;
			start = 0;
		}
		
		// Example: vertical, padding and defaultPadding both 16 px, divider 2 px tall, dividable
		// item at position 1. The top offset is 16 + 16 + 2 = 34 and the bottom offset is 0.
		if (position > 0 && shouldDivide(view, parent)) {
			start += defaultPadding;
			if (orientation == LinearLayoutManager.VERTICAL) {
				outRect.set(0, divider.getIntrinsicHeight(), 0, 0);
				outRect.set(0, start + divider.getIntrinsicHeight(), 0, end);
			}
			else {
				outRect.set(divider.getIntrinsicWidth(), 0, 0, 0);
				outRect.set(start + divider.getIntrinsicWidth(), 0, end, 0);
			}
		}
		else {
			if (orientation == LinearLayoutManager.VERTICAL) {
				outRect.set(0, start, 0, end);
			}
			else {
				outRect.set(start, 0, end, 0);
			}
		}
	}
	
	@Override
	public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
		if (orientation == LinearLayoutManager.VERTICAL) {
			final int left = parent.getPaddingLeft();
			final int right = parent.getWidth() - parent.getPaddingRight();
			
			final int childCount = parent.getChildCount();
			final int height = divider.getIntrinsicHeight();
			// The index counts attached children, not adapter positions, so the first child on
			// screen gets no line even when it is dividable.
			for (int i=1; i<childCount; i++) {
				final View child = parent.getChildAt(i);
				if (!shouldDivide(child, parent))
					continue;
				
				final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams)child.getLayoutParams();
				// Subtracting the margin and adding the rounded translationY keeps the line with
				// the item while it is translated, as happens during item animations.
				final int top = child.getTop() - params.topMargin + (int)(child.getTranslationY() + 0.5f);
				divider.setBounds(left, top, right, top + height);
				divider.draw(c);
			}
		}
		else {
			final int top = parent.getPaddingTop();
			final int bottom  = parent.getHeight() - parent.getPaddingBottom();
			
			final int childCount = parent.getChildCount();
			final int width = divider.getIntrinsicWidth();
			for (int i=1; i<childCount; i++) {
				final View child = parent.getChildAt(i);
				if (!shouldDivide(child, parent))
					continue;
				
				final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams)child.getLayoutParams();
				// Horizontal counterpart: the left margin and rounded translationX place a
				// vertical line at the item's leading edge.
				final int left = child.getLeft() - params.leftMargin + (int)(child.getTranslationX() + 0.5f);
				divider.setBounds(left, top, left + width, bottom);
				divider.draw(c);
			}
		}
	}
	
	/**
	 * A view holder implements this to choose per item whether a divider goes before it,
	 * overriding drawDefault.
	 */
	public static interface DividableItem {
		boolean isDividable();
	}
}
