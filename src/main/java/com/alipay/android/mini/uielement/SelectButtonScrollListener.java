/*
 * Scroll handler that hides the select button's mask once the last list item is fully in view, and
 * shows the mask otherwise.
 */
package com.alipay.android.mini.uielement;

import android.view.View;
import android.widget.AbsListView;

class SelectButtonScrollListener implements AbsListView.OnScrollListener {

    final SelectButtonElement owner;
    final View maskView;

    SelectButtonScrollListener(SelectButtonElement owner, View maskView) {
        this.owner = owner;
        this.maskView = maskView;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                         int totalItemCount) {

        // With no children the index is -1, getChildAt returns null, and the mask is left as it
        // was.
        int lastChildIdx = owner.listView.getChildCount() - 1;
        if (owner.listView.getChildAt(lastChildIdx) == null) {
            return;
        }
        // This is the gap between the last child's bottom and the list's inner bottom edge. For
        // example, a child bottom of 402 in a 400px list with no scroll or padding gives 2.
        int maskBottom = owner.listView.getChildAt(lastChildIdx).getBottom()
                         - (owner.listView.getScrollY() + owner.listView.getHeight() - owner.listView
                             .getPaddingBottom());
        // The mask hides only when the gap is under 5px and the last item is among the visible
        // ones.
        if (maskBottom < 5 && firstVisibleItem == (totalItemCount - visibleItemCount)) {
            maskView.setVisibility(View.GONE);
        } else {
            maskView.setVisibility(View.VISIBLE);
        }
    }
}
