package com.calbetra.recyclerextended;

/**
 * Asked for the next page when a RecyclerViewExtended list is scrolled to its end.
 */
public interface OnLoadMoreListener {

    void onLoadMore();
}
