/*
 * Pads a top view and a bottom view by the system window insets on top of padding values captured
 * in advance. Because the base values are stored, repeated inset dispatches recompute the same
 * result instead of adding up; for example, topTop 16 with a top inset of 24 gives 40 on every
 * pass.
 */
package org.tellerex.rakkyo;

import android.view.View;
import android.view.WindowInsets;

public final class UiUtil$1 implements View.OnApplyWindowInsetsListener {
    public final boolean val$behindNavigation;
    public final View val$top;
    public final int val$topStart;
    public final int val$topTop;
    public final int val$topEnd;
    public final View val$bottom;
    public final int val$bottomBottom;
    public final int val$bottomStart;
    public final int val$bottomEnd;

    public UiUtil$1(boolean behindNavigation, View top, int topStart, int topTop, int topEnd, View bottom, int bottomBottom, int bottomStart, int bottomEnd) {
        this.val$behindNavigation = behindNavigation;
        this.val$top = top;
        this.val$topStart = topStart;
        this.val$topTop = topTop;
        this.val$topEnd = topEnd;
        this.val$bottom = bottom;
        this.val$bottomBottom = bottomBottom;
        this.val$bottomStart = bottomStart;
        this.val$bottomEnd = bottomEnd;
    }

    @Override // android.view.View.OnApplyWindowInsetsListener
    public final WindowInsets onApplyWindowInsets(View view, WindowInsets windowInsets) {
        int systemWindowInsetLeft = windowInsets.getSystemWindowInsetLeft();
        int systemWindowInsetRight = windowInsets.getSystemWindowInsetRight();
        int systemWindowInsetTop = windowInsets.getSystemWindowInsetTop();
        // The bottom inset is applied only when the content is drawn behind the navigation bar;
        // otherwise the bottom padding stays at its base value.
        int systemWindowInsetBottom = this.val$behindNavigation ? windowInsets.getSystemWindowInsetBottom() : 0;
        View topView = this.val$top;
        // The top view keeps its current bottom padding, so the bottom view's handling is left to
        // the next step.
        topView.setPaddingRelative(this.val$topStart + systemWindowInsetLeft, this.val$topTop + systemWindowInsetTop, this.val$topEnd + systemWindowInsetRight, topView.getPaddingBottom());
        View bottomView = this.val$bottom;
        // When both are the same view, one call sets all four sides, so the bottom padding cannot
        // overwrite the top padding just set.
        if (bottomView == topView) {
            bottomView.setPaddingRelative(this.val$topStart + systemWindowInsetLeft, this.val$topTop + systemWindowInsetTop, this.val$topEnd + systemWindowInsetRight, this.val$bottomBottom + systemWindowInsetBottom);
        } else {
            bottomView.setPaddingRelative(this.val$bottomStart + systemWindowInsetLeft, bottomView.getPaddingTop(), this.val$bottomEnd + systemWindowInsetRight, this.val$bottomBottom + systemWindowInsetBottom);
        }
        // Passes the insets on to the view's own default handling and returns its result.
        return view.onApplyWindowInsets(windowInsets);
    }
}
