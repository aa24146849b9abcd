/*
 * Supplies per-item offsets and divider drawing for a RecyclerView laid out in either linear
 * orientation. getItemOffsets and onDraw both call shouldDrawDivider for each child; that method
 * uses the view holder's own answer when the holder implements Selectable and otherwise falls back
 * to defaultSelected. getItemOffsets reserves room for the divider plus padding, and onDraw paints
 * the theme's listDivider into that gap just before the chosen child. The constructor accepts only
 * LinearLayoutManager HORIZONTAL or VERTICAL.
 */
package com.mivorio.dev459376.app636508;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;

/**
 * RecyclerView item decoration - draws the list divider only before items that ask for one
 * and adds extra space around the first and last items
 */
public class SelectiveDividerItemDecoration extends RecyclerView.ItemDecoration {

    /**
     * Implemented by view holders that decide for themselves; returning true puts a divider before
     * that item.
     */
    public interface Selectable {
        boolean isSelected();
    }


    private Drawable divider;
    private int orientation;
    /**
     * The fallback for holders that are not Selectable; it is never assigned, so it stays false.
     */
    private boolean defaultSelected;
    /**
     * When true, position 1 rather than 0 is treated as the first content row that gets leading
     * space.
     */
    private boolean hasHeader;
    private int dividerPadding;
    /**
     * Leading space for the first content row and trailing space for the last row; it equals
     * dividerPadding.
     */
    private int offset;



    private boolean shouldDrawDivider(View view, RecyclerView parent) {
        RecyclerView.ViewHolder holder = parent.getChildViewHolder(view);
        if (holder instanceof Selectable) {
            return ((Selectable)holder).isSelected();
        }
        return defaultSelected;
    }

    public SelectiveDividerItemDecoration(Context context, AttributeSet attrs, int style) {
        // Reads the listDivider drawable from the current theme.
        TypedArray a = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.listDivider});
        divider = a.getDrawable(0);
        a.recycle();
        if (style != LinearLayoutManager.HORIZONTAL  && style != LinearLayoutManager.VERTICAL ) {
            throw new IllegalArgumentException("invalid orientation");
        }
        orientation = style;
        hasHeader = true;
        dividerPadding = context.getResources().getDimensionPixelOffset(R.dimen.material_padding);
        offset = dividerPadding;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int position = parent.getChildLayoutPosition(view);
        parent.getAdapter().getItemCount();

        int leftOffset = 0;
        int topOffset = 0;
        int rightOffset = 0;
        int bottomOffset = 0;
        // Example: with hasHeader true and 10 items, position 1 gets topOffset, position 9 gets
        // bottomOffset, and position 0 gets neither. Because this is an else-if, a list whose
        // first content row is also its last gets only topOffset.
        if (position == (hasHeader ? 1 : 0)) { // top row
            topOffset = offset;
        } else if (position == parent.getAdapter().getItemCount()-1) { // bottom row
            bottomOffset = offset;
        }

        // in horizontal orientation the leading/trailing space goes to the left/right
        if (position > 0 && shouldDrawDivider(view, parent)) {
            topOffset += dividerPadding;
            if (orientation == LinearLayoutManager.VERTICAL) {
                outRect.set(0, divider.getIntrinsicHeight(), 0, 0);
                // The earlier set is overwritten. For example, at position 1 with offset 16,
                // padding 16 and a 2px divider, the top is 16 + 16 + 2 = 34.
                outRect.set(leftOffset, topOffset + divider.getIntrinsicHeight(), rightOffset, bottomOffset);
            } else {
                outRect.set(divider.getIntrinsicWidth(), 0,0,0);
                // In horizontal mode, topOffset becomes the left inset and bottomOffset becomes
                // the right inset.
                outRect.set(topOffset + divider.getIntrinsicWidth(), 0, bottomOffset, 0);
            }
        } else {
            if (orientation == LinearLayoutManager.VERTICAL) {
                outRect.set(leftOffset, topOffset, rightOffset, bottomOffset);
            } else {
                outRect.set(topOffset, 0, bottomOffset, 0);
            }

        }

    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        if (orientation == LinearLayoutManager.VERTICAL) {
        final int dividerLeft = parent.getPaddingLeft();
        final int dividerRight = parent.getWidth() - parent.getPaddingRight();
        final int childCount = parent.getChildCount();

        final int dividerHeight = divider.getIntrinsicHeight();
        // i is an index among attached children, not an adapter position, so the first visible
        // child never gets a divider drawn.
        for (int i = 1; i < childCount; i++) {
            final View child = parent.getChildAt(i);

            if (shouldDrawDivider(child, parent)) {
                final RecyclerView.LayoutParams layoutParams = (RecyclerView.LayoutParams)
                        child.getLayoutParams();
                // The divider's bottom edge is the child's top, less its margin, plus its rounded
                // translation, so the divider follows animated items. The padding reserved in
                // getItemOffsets ends up above the divider.
                final int bottom = child.getTop() - layoutParams.topMargin +
                        (int)(child.getTranslationY() + 0.5f);
                final int top = bottom - dividerHeight;
                divider.setBounds(dividerLeft, top, dividerRight, bottom);
                divider.draw(c);
            }
        }
        } else {
            final int dividerTop = parent.getPaddingTop();
            final int dividerBottom = parent.getHeight() - parent.getPaddingBottom();
            final int childCount = parent.getChildCount();

            final int dividerWidth = divider.getIntrinsicWidth();
            for (int i = 1; i < childCount; i++) {
                final View child = parent.getChildAt(i);

                if (shouldDrawDivider(child, parent)) {
                    final RecyclerView.LayoutParams layoutParams = (RecyclerView.LayoutParams)
                            child.getLayoutParams();
                    // This mirrors the vertical case: the divider's right edge sits at the child's
                    // left edge, adjusted by margin and translation.
                    final int right = child.getLeft() - layoutParams.leftMargin +
                            (int)(child.getTranslationX() + 0.5f);
                    final int left = right - dividerWidth;
                    divider.setBounds(left, dividerTop, right, dividerBottom);
                    divider.draw(c);
                }
            }
        }
    }

}
