/*
 * Lays out a RecyclerView of four 10 px rows in a 100 × 1000 box and asks
 * SelectiveDividerItemDecoration for each row's offsets. Rows opt in through Holder's isDividable
 * flag, which is chosen by view type from the dividable array. The expected rectangles are built
 * from the theme's list divider height and the material_padding dimension.
 */
package com.mivorio.dev641680.app1045015;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.graphics.Rect;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SelectiveDividerItemDecorationTest {

    /**
     * Decides the divider per row, not per adapter, by implementing the decoration's
     * DividableItem.
     */
    private static class Holder extends RecyclerView.ViewHolder implements SelectiveDividerItemDecoration.DividableItem {
        final boolean dividable;
        Holder(View view, boolean dividable) { super(view); this.dividable = dividable; }
        @Override public boolean isDividable() { return dividable; }
    }

    @Test
    public void dividerOnlyBeforeOptedInItemsAndPaddingAtTheEdges() {
        Context context = RuntimeEnvironment.getApplication();
        // The divider is read from the theme's listDivider attribute, so a theme must be set
        // before obtainStyledAttributes.
        context.setTheme(android.support.v7.appcompat.R.style.Theme_AppCompat_Light);
        final boolean[] dividable = {true, true, false, true};
        RecyclerView list = new RecyclerView(context);
        list.setLayoutManager(new LinearLayoutManager(context));
        list.setAdapter(new RecyclerView.Adapter<Holder>() {
            @Override public Holder onCreateViewHolder(ViewGroup parent, int type) {
                View v = new View(parent.getContext());
                v.setLayoutParams(new RecyclerView.LayoutParams(100, 10));
                // View type 1 marks a dividable row, so each holder's flag follows
                // dividable[position].
                return new Holder(v, type == 1);
            }
            @Override public void onBindViewHolder(Holder holder, int position) { }
            @Override public int getItemViewType(int position) { return dividable[position] ? 1 : 0; }
            @Override public int getItemCount() { return dividable.length; }
        });
        SelectiveDividerItemDecoration decoration = new SelectiveDividerItemDecoration(context, null, LinearLayoutManager.VERTICAL);
        // Measuring and laying out creates the children; getChildAt(i) is row i only because all
        // four 10 px rows fit in 1000 px.
        list.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 100, 1000);
        int padding = context.getResources().getDimensionPixelOffset(R.dimen.material_padding);
        android.graphics.drawable.Drawable divider = context.obtainStyledAttributes(new int[]{android.R.attr.listDivider}).getDrawable(0);
        int h = divider.getIntrinsicHeight();

        Rect r = new Rect();
        // Position 0 is opted in but never gets a divider, and with skipFirstItem no padding either.
        decoration.getItemOffsets(r, list.getChildAt(0), list, null);
        assertEquals(new Rect(0, 0, 0, 0), r);
        // Position 1 is the leading item: its padding, the default padding and the divider.
        decoration.getItemOffsets(r, list.getChildAt(1), list, null);
        // Example: padding 16 and divider 1 would give a top of 16 + 16 + 1 = 33.
        assertEquals(new Rect(0, padding + padding + h, 0, 0), r);
        // Position 2 has opted out: no divider.
        decoration.getItemOffsets(r, list.getChildAt(2), list, null);
        assertEquals(new Rect(0, 0, 0, 0), r);
        // The last position gets the end padding below its divider.
        decoration.getItemOffsets(r, list.getChildAt(3), list, null);
        // The last row puts padding plus the divider above it and the end padding below it.
        assertEquals(new Rect(0, padding + h, 0, padding), r);
    }
}
