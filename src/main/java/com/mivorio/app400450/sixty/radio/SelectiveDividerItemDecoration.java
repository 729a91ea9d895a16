/*
 * Lays out and paints dividers between items of a RecyclerView using a linear layout, in the
 * vertical or horizontal orientation fixed at construction. getItemOffsets reserves room before
 * each item that counts as selectable, by adding the divider's thickness plus padding, and adds
 * edge spacing at the list's start and end. onDraw then paints the theme's list divider into that
 * reserved leading gap of each selectable visible child. Both methods ask isItemSelectable, so an
 * item's offsets and its drawn divider stay in step.
 */
package com.mivorio.app400450.sixty.radio;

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
 * View holders implementing Selectable choose whether their item gets a divider; other holders
 * fall back to defaultSelectable.
 */
public class SelectiveDividerItemDecoration extends RecyclerView.ItemDecoration {

    public interface Selectable {
        boolean isSelectable();
    }

    private Drawable divider;
    private int dividerPadding;
    private int edgeSpacing;
    private boolean showFirstDivider;
    /**
     * Not assigned by the constructor, so it keeps Java's default of false and items whose holders
     * lack Selectable get no divider.
     */
    private boolean defaultSelectable;
    private int orientation;

    /**
     * Reads the divider drawable from the theme's listDivider attribute and uses the
     * material_padding dimension for both the divider padding and the edge spacing; any
     * orientation other than the two LinearLayoutManager constants throws
     * IllegalArgumentException.
     */
    public SelectiveDividerItemDecoration(Context context, AttributeSet attrs, int orientation) {
        final TypedArray styledAttributes = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.listDivider});
        divider = styledAttributes.getDrawable(0);
        styledAttributes.recycle();
        if (orientation == LinearLayoutManager.VERTICAL || orientation == LinearLayoutManager.HORIZONTAL) {
            this.orientation = orientation;
        } else {
            throw new IllegalArgumentException("invalid orientation");
        }
        showFirstDivider = true;
        dividerPadding = context.getResources().getDimensionPixelOffset(R.dimen.material_padding);
        edgeSpacing = dividerPadding;
    }

    private boolean isItemSelectable(View view, RecyclerView parent) {
        final RecyclerView.ViewHolder viewHolder = parent.getChildViewHolder(view);
        final boolean selectable;
        if (viewHolder instanceof Selectable) {
            selectable = ((Selectable)(viewHolder)).isSelectable();
        } else {
            selectable = defaultSelectable;
        }
        return selectable;
    }

    @Override
    public void getItemOffsets(Rect rect, View view, RecyclerView recyclerView, RecyclerView.State state) {
        // Example for a vertical list with a 2 px divider and 16 px padding: position 1 (the first
        // position while showFirstDivider is true) that is selectable gets top 2 + 16 + 16 = 34; a
        // selectable last item gets top 2 + 16 = 18 and bottom 16.
        final int position = recyclerView.getChildLayoutPosition(view);
        final int itemCount = recyclerView.getAdapter().getItemCount();
        final int firstPosition = showFirstDivider ? 1 : 0;
        int halfEdge = 0;
        int extraSpacing = 0;
        // The else-if means an item that is both the first position and the last gets only the
        // leading edge spacing, not the trailing spacing.
        if (position == firstPosition) {
            halfEdge = edgeSpacing;
        } else if (position == recyclerView.getAdapter().getItemCount() - 1) {
            extraSpacing = edgeSpacing;
        }
        // Position 0 never reserves divider space, so no divider is drawn before the first item.
        if (position > 0 && isItemSelectable(view, recyclerView)) {
            halfEdge += dividerPadding;
            if (orientation == LinearLayoutManager.VERTICAL) {
                rect.set(0, divider.getIntrinsicHeight(), 0, 0);
                // The second set replaces the first, so the result is the divider height plus
                // halfEdge on the leading side and extraSpacing on the trailing side.
                rect.set(0, divider.getIntrinsicHeight() + halfEdge, 0, extraSpacing);
            } else {
                rect.set(divider.getIntrinsicWidth(), 0, 0, 0);
                rect.set(divider.getIntrinsicWidth() + halfEdge, 0, extraSpacing, 0);
            }
        } else {
            if (orientation == LinearLayoutManager.VERTICAL) {
                rect.set(0, halfEdge, 0, extraSpacing);
            } else {
                rect.set(halfEdge, 0, extraSpacing, 0);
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
            final int firstPosition = 1;
            // Starts at child index 1, so the first attached child view is skipped whatever its
            // adapter position.
            for (int i = firstPosition; i < childCount; i++) {
                final View child = parent.getChildAt(i);
                if (!isItemSelectable(child, parent)) {
                    continue;
                }
                final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
                // Places the divider at the child's top edge minus its top margin, which is where
                // getItemOffsets reserved the room, and adds the rounded translation so the
                // divider moves with item animations.
                final int dividerTop = child.getTop() - params.topMargin + (int) (child.getTranslationY() + 0.5f);
                divider.setBounds(dividerLeft, dividerTop, dividerRight, dividerTop + dividerHeight);
                divider.draw(c);
            }
        } else {
            final int dividerTop = parent.getPaddingTop();
            final int dividerBottom = parent.getHeight() - parent.getPaddingBottom();
            final int childCount = parent.getChildCount();
            final int dividerWidth = divider.getIntrinsicWidth();
            final int firstPosition = 1;
            for (int i = firstPosition; i < childCount; i++) {
                final View child = parent.getChildAt(i);
                if (!isItemSelectable(child, parent)) {
                    continue;
                }
                final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
                // Horizontal counterpart: the divider's left edge follows the child's left edge,
                // left margin and rounded X translation, and spans the parent's padded height.
                final int dividerLeft = child.getLeft() - params.leftMargin + (int) (child.getTranslationX() + 0.5f);
                divider.setBounds(dividerLeft, dividerTop, dividerLeft + dividerWidth, dividerBottom);
                divider.draw(c);
            }
        }
    }
}
