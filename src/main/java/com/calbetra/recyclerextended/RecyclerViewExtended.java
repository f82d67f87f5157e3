/*
 * A RecyclerView that manages its own empty, loading and error overlays, built in code as siblings
 * inside a parent RelativeLayout, plus an abstract adapter base that appends one footer row for
 * paged loading. The view watches its adapter through a data observer. Every state change (adapter
 * swap, visibility change, show or hide of loading or error) reruns the update methods, which give
 * error and loading precedence over both the empty view and the list. setupHandlers creates the
 * overlays; until then the update methods leave the list alone. The adapter base calls an
 * OnLoadMoreListener from a scroll listener, tracks a footer status, and rebinds the last footer
 * holder whenever that status changes.
 */
package com.calbetra.recyclerextended;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public final class RecyclerViewExtended extends RecyclerView {
    /**
     * getAttrs fills these from XML. The generated overlays copy them when they are built, so
     * later changes through setErrorText or setEmptyLayoutData only show after setupHandlers runs
     * again.
     */
    String emptyTitleText = "", emptyDescText = "", emptyButtonText = "", loadingText = "",
            errorTitleText = "", errorDescText = "";
    /**
     * layoutOffset is in pixels and becomes the overlays' bottom margin; the colors are copied
     * into overlay text at creation.
     */
    int emptyButtonTextColor = Color.WHITE, progressBarColor = Color.BLUE, titleTextColor = Color.BLACK, descTextColor = Color.BLACK, layoutOffset = 0;
    Boolean showEmptyButton = false;
    Drawable emptyImageDrawable, emptyButtonBackgroundDrawable;
    /**
     * Holds the visibility the caller last asked for. It is kept apart from the view's real
     * visibility because updateEmptyView hides the list itself through super.setVisibility
     * whenever an overlay or the empty view is shown.
     */
    private int visibility;
    private View viewEmpty, viewLoading, viewError;
    /**
     * showLoadingView clears isError and showErrorView clears isLoading, so after either call at
     * most one is true; setAdapter clears both.
     */
    private boolean isLoading, isError;
    private RelativeLayout baseLayout;

    /**
     * Rechecks emptiness on a full change or on inserts and removals, the callbacks that can
     * change the item count; item changes and moves are not overridden.
     */
    private RecyclerView.AdapterDataObserver dataObserver = new RecyclerView.AdapterDataObserver() {
        @Override
        public void onChanged() {updateEmptyView();}

        @Override
        public void onItemRangeRemoved(int positionStart, int itemCount) {updateEmptyView();}

        @Override
        public void onItemRangeInserted(int positionStart, int itemCount) {updateEmptyView();}
    };

    public RecyclerViewExtended(Context context) {
        super(context);
        // Stored before getAttrs, which reads this field rather than a parameter.
        this.context = context;
        // Starts from the inflated or default visibility so the overlays follow it until
        // setVisibility is called.
        visibility = getVisibility();
    }

    public RecyclerViewExtended(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        visibility = getVisibility();
        getAttrs(attrs);
    }

    public RecyclerViewExtended(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        visibility = getVisibility();
        getAttrs(attrs);
    }

    private void getAttrs(AttributeSet attrs) {
        // recycle in the finally block returns the TypedArray to the framework even if reading an
        // attribute throws.
        TypedArray attributesArray = context.obtainStyledAttributes(attrs, R.styleable.RecyclerViewExtended, 0, 0);
        try {
            // Each text attribute falls back to an empty string when absent; getString runs twice,
            // once for the null check and once for the value.
            emptyTitleText = (attributesArray.getString(R.styleable.RecyclerViewExtended_bm_emptyTitleText) == null) ? "" : attributesArray.getString(R.styleable.RecyclerViewExtended_bm_emptyTitleText);
            emptyDescText = (attributesArray.getString(R.styleable.RecyclerViewExtended_bm_emptyDescText) == null) ? "" : attributesArray.getString(R.styleable.RecyclerViewExtended_bm_emptyDescText);
            emptyButtonText = (attributesArray.getString(R.styleable.RecyclerViewExtended_bm_emptyButtonText) == null) ? "" : attributesArray.getString(R.styleable.RecyclerViewExtended_bm_emptyButtonText);
            loadingText = (attributesArray.getString(R.styleable.RecyclerViewExtended_bm_loadingText) == null) ? "" : attributesArray.getString(R.styleable.RecyclerViewExtended_bm_loadingText);
            errorTitleText = (attributesArray.getString(R.styleable.RecyclerViewExtended_bm_errorTitleText) == null) ? "" : attributesArray.getString(R.styleable.RecyclerViewExtended_bm_errorTitleText);
            errorDescText = (attributesArray.getString(R.styleable.RecyclerViewExtended_bm_errorDescText) == null) ? "" : attributesArray.getString(R.styleable.RecyclerViewExtended_bm_errorDescText);

            emptyButtonTextColor = attributesArray.getColor(R.styleable.RecyclerViewExtended_bm_emptyButtonTextColor, Color.WHITE);
            progressBarColor = attributesArray.getColor(R.styleable.RecyclerViewExtended_bm_loadingProgressBarColor, Color.BLUE);
            titleTextColor = attributesArray.getColor(R.styleable.RecyclerViewExtended_bm_titleTextColor, Color.BLACK);
            descTextColor = attributesArray.getColor(R.styleable.RecyclerViewExtended_bm_descTextColor, Color.BLACK);
            showEmptyButton = attributesArray.getBoolean(R.styleable.RecyclerViewExtended_bm_showEmptyButton, false);
            // Drawables stay null when the attribute is absent, leaving the empty image blank and
            // the button without a background.
            emptyImageDrawable = attributesArray.getDrawable(R.styleable.RecyclerViewExtended_bm_emptyImageDrawable);
            emptyButtonBackgroundDrawable = attributesArray.getDrawable(R.styleable.RecyclerViewExtended_bm_emptyButtonBackgroundDrawable);
            // Converted to whole pixels, e.g. 16dp at density 2 gives 32.
            layoutOffset = attributesArray.getDimensionPixelSize(R.styleable.RecyclerViewExtended_bm_layoutOffset, 0);
        } finally {
            attributesArray.recycle();
        }
    }

    @Override
    public void setAdapter(Adapter adapter) {
        // The observer must be unregistered before super.setAdapter, because afterwards getAdapter
        // returns the new adapter and the old one would keep calling updateEmptyView.
        Adapter oldAdapter = getAdapter();
        if (oldAdapter != null) {oldAdapter.unregisterAdapterDataObserver(dataObserver);}
        super.setAdapter(adapter);
        if (adapter != null) {adapter.registerAdapterDataObserver(dataObserver);}
        // A new adapter starts out of loading and error state, so the list or the empty view
        // decides what is shown.
        this.isLoading = false;
        this.isError = false;
        updateErrorView();
        updateLoadingView();
        updateEmptyView();
    }

    @Override
    public void setVisibility(int visibility) {
        // updateEmptyView calls super.setVisibility directly, so hiding the list for an overlay
        // never passes through here and never overwrites the recorded value.
        super.setVisibility(visibility);
        this.visibility = visibility;
        updateErrorView();
        updateLoadingView();
        updateEmptyView();
    }

    public void setupHandlers() {setupHandlers(null);}

    public void setupHandlers(View.OnClickListener onClickListener) {
        // Precondition: the view's parent must be a RelativeLayout, otherwise this cast throws
        // ClassCastException.
        setupHandlers(onClickListener, (RelativeLayout) getParent());
    }

    /**
     * Rebuilds all three overlays in the given layout, removing previously stored ones first, so
     * calling it again picks up changed texts, colors and listener. Each new overlay starts GONE
     * and stays so until an update method next runs (adapter change, visibility change, show or
     * hide calls, or adapter notifications).
     */
    public void setupHandlers(View.OnClickListener onClickListener, RelativeLayout relativeLayout) {
        this.baseLayout = relativeLayout;
        createErrorView();
        createEmptyView(onClickListener);
        createLoadingView();
    }

    /**
     * Works only once an empty view and an adapter exist; without an empty view the list is not
     * hidden while loading or error shows.
     */
    private void updateEmptyView() {
        if (viewEmpty != null && getAdapter() != null) {
            // Precedence worked through: 0 items while loading hides both the empty view and the
            // list, leaving only the loading overlay; 5 items with neither flag shows the list and
            // hides the empty view; 0 items with neither flag shows the empty view and hides the
            // list.
            final boolean emptyViewVisible = getAdapter().getItemCount() == 0;
            //Setting Empty View
            viewEmpty.setVisibility(emptyViewVisible && !shouldShowErrorView() && !shouldShowLoadingView() && visibility == VISIBLE ? VISIBLE : GONE);
            //Setting Recycler View
            super.setVisibility(!emptyViewVisible && !shouldShowErrorView() && !shouldShowLoadingView() && visibility == VISIBLE ? VISIBLE : GONE);
        }
    }

    /**
     * Shown only while isError is set, a view exists, and the recorded visibility is VISIBLE.
     */
    private void updateErrorView() {if (viewError != null) {viewError.setVisibility(shouldShowErrorView() && visibility == VISIBLE ? VISIBLE : GONE);}}

    private void updateLoadingView() {if (viewLoading != null) {viewLoading.setVisibility(shouldShowLoadingView() && visibility == VISIBLE ? VISIBLE : GONE);}}

    /**
     * Both checks need the view to exist, so a flag raised before setupHandlers or setErrorView
     * does not hide the list.
     */
    private boolean shouldShowErrorView() {return this.viewError != null && this.isError;}

    private boolean shouldShowLoadingView() {return this.viewLoading != null && this.isLoading;}

    /**
     * Saved by every constructor and used by getAttrs and the overlay builders.
     */
    private Context context;

    private void createLoadingView() {
        // Detaches the previously stored loading view from baseLayout before a new one replaces
        // it.
        if (viewLoading != null) {this.baseLayout.removeView(this.viewLoading);}

        final float scale = getResources().getDisplayMetrics().density;

        //Initialize Layout Contents and its parameters
        LinearLayout layout = new LinearLayout(context);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        layoutParams.bottomMargin = layoutOffset;
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setLayoutParams(layoutParams);
        layout.setGravity(Gravity.CENTER);
        // The bottom padding subtracts layoutOffset, which is also the bottom margin: at density 2
        // with an offset of 8px, the padding is 20px on three sides and 12px at the bottom.
        layout.setPadding((int) (10 * scale), (int) (10 * scale), (int) (10 * scale), (int) (10 * scale) - layoutOffset);

        //ProgressBar for layout
        ProgressBar progressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleLarge);
        LinearLayout.LayoutParams progressBarParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        progressBarParams.gravity = Gravity.CENTER;
        progressBar.setLayoutParams(progressBarParams);
        layout.addView(progressBar);

        //Loading text of layout
        TextView textView = new TextView(context);
        LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // This top margin is 10 raw pixels, not scaled by density like the padding.
        textParams.setMargins(0, 10, 0, 0);
        textView.setLayoutParams(textParams);
        textView.setText(loadingText);
        textView.setTextColor(descTextColor);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
        layout.addView(textView);

        layout.setVisibility(GONE); // Initially need to set view not visible
        baseLayout.addView(layout);
        // Stored so the next setupHandlers removes this layout before adding a fresh one.
        viewLoading = layout;
    }

    /**
     * The given view becomes the one the flags control but is not added to any layout here. The
     * caller places it, and a later setupHandlers will remove it from baseLayout and replace it.
     */
    public void setLoadingView(View loadingView) {
        viewLoading = loadingView;
        updateErrorView();
        updateEmptyView();
        updateLoadingView();
    }

    public void showLoadingView() {
        // Clearing isError first lets loading replace a shown error; the loading overlay is
        // updated before the list and empty view are rechecked.
        isError = false;
        isLoading = true;
        updateLoadingView();
        updateEmptyView();
        updateErrorView();
    }

    public void hideLoadingView() {
        // Leaves isError alone, so the error overlay needs no update here.
        isLoading = false;
        updateLoadingView();
        updateEmptyView();
    }

    /**
     * Builds a centered vertical layout with a bold 20dp title and a 16dp description, each
     * limited to two lines and using the texts and colors stored at this moment.
     */
    private void createErrorView() {
        if (viewError != null) {this.baseLayout.removeView(this.viewError);}

        final float scale = getResources().getDisplayMetrics().density;

        //Initialize Layout Contents and its parameters
        LinearLayout layout = new LinearLayout(context);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        layoutParams.bottomMargin = layoutOffset;
        layout.setLayoutParams(layoutParams);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER);
        // 10dp in whole pixels, e.g. 15 at density 1.5; also reused as the title's vertical
        // margins and the description's bottom margin.
        int padding = (int) (10 * scale);
        layout.setPadding(padding, padding, padding, padding);

        //Title of layout
        TextView title = new TextView(context);
        LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        titleParams.topMargin = padding;
        titleParams.bottomMargin = padding;
        title.setLayoutParams(titleParams);
        title.setMaxLines(2);
        title.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
        title.setTypeface(title.getTypeface(), Typeface.BOLD);
        title.setGravity(Gravity.CENTER_HORIZONTAL);
        title.setTextColor(titleTextColor);
        title.setText(errorTitleText);
        layout.addView(title);

        //Desc of layout
        TextView desc = new TextView(context);
        LinearLayout.LayoutParams descParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        descParams.bottomMargin = padding;
        desc.setLayoutParams(descParams);
        desc.setMaxLines(2);
        desc.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        desc.setTypeface(desc.getTypeface(), Typeface.NORMAL);
        desc.setGravity(Gravity.CENTER_HORIZONTAL);
        desc.setTextColor(descTextColor);
        desc.setText(errorDescText);
        layout.addView(desc);

        layout.setVisibility(GONE); // Initially need to set view not visible
        baseLayout.addView(layout);
        viewError = layout;
    }

    /**
     * Like setLoadingView, this only swaps the controlled view and reruns the updates; placing the
     * view is up to the caller.
     */
    public void setErrorView(View errorView) {
        viewError = errorView;
        updateErrorView();
        updateEmptyView();
        updateLoadingView();
    }

    /**
     * Only stores the texts; they reach the screen when setupHandlers rebuilds the generated error
     * overlay, and a view passed to setErrorView does not use them.
     */
    public void setErrorText(String errorTitleText, String errorDescText) {
        this.errorTitleText = errorTitleText;
        this.errorDescText = errorDescText;
    }

    public void showErrorView() {
        // Clearing isLoading lets the error replace a running spinner.
        isError = true;
        isLoading = false;
        updateErrorView();
        updateEmptyView();
        updateLoadingView();
    }

    public void hideErrorView() {
        isError = false;
        updateErrorView();
        updateEmptyView();
    }

    /**
     * Builds a 100dp square image, a bold 20dp title, an 18dp description and, when enabled, a
     * button, all stacked and centered.
     */
    private void createEmptyView(@Nullable View.OnClickListener onClickListener) {
        if (viewEmpty != null) {this.baseLayout.removeView(this.viewEmpty);}

        final float scale = getResources().getDisplayMetrics().density;

        //Initialize Layout Contents and its parameters
        LinearLayout layout = new LinearLayout(context);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        layoutParams.bottomMargin = layoutOffset;
        layout.setLayoutParams(layoutParams);
        layout.setOrientation(LinearLayout.VERTICAL);
        int padding = (int) (10 * scale);
        layout.setGravity(Gravity.CENTER);
        layout.setPadding(padding, padding, padding, padding);

        //Image of layout
        ImageView imageView = new ImageView(context);
        LinearLayout.LayoutParams imageParams = new LinearLayout.LayoutParams((int) (100 * scale), (int) (100 * scale));
        imageParams.gravity = Gravity.CENTER_HORIZONTAL;
        imageView.setLayoutParams(imageParams);
        imageView.setScaleType(ImageView.ScaleType.FIT_XY);
        imageView.setAdjustViewBounds(true);
        imageView.setImageDrawable(emptyImageDrawable);
        layout.addView(imageView);

        //Title of layout
        TextView title = new TextView(context);
        LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // The chained assignment keeps 20dp (e.g. 40px at density 2) for reuse as the
        // description's bottom margin.
        int titleTopMargin = titleParams.topMargin = (int) (20 * scale);
        titleParams.bottomMargin = padding;
        title.setLayoutParams(titleParams);
        title.setMaxLines(2);
        title.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
        title.setTypeface(title.getTypeface(), Typeface.BOLD);
        title.setGravity(Gravity.CENTER_HORIZONTAL);
        title.setTextColor(titleTextColor);
        title.setText(emptyTitleText);
        layout.addView(title);

        //Desc of layout
        TextView desc = new TextView(context);
        LinearLayout.LayoutParams descParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        descParams.bottomMargin = titleTopMargin;
        desc.setLayoutParams(descParams);
        desc.setMaxLines(2);
        desc.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
        desc.setTypeface(desc.getTypeface(), Typeface.NORMAL);
        desc.setGravity(Gravity.CENTER_HORIZONTAL);
        desc.setTextColor(descTextColor);
        desc.setText(emptyDescText);
        layout.addView(desc);

        // Read only while building, so setShowEmptyButton affects the next setupHandlers call; the
        // Boolean is unboxed here and must not be null.
        if (showEmptyButton) {
            //Creating Button layout
            Button button = new Button(context);
            LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            buttonParams.gravity = Gravity.CENTER_HORIZONTAL;
            button.setLayoutParams(buttonParams);
            button.setPadding((int) (25 * scale), 0, (int) (25 * scale), 0);
            // setBackground exists from API 16; older devices use setBackgroundDrawable.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {//Setting Drawable based on sdk version
                button.setBackground(emptyButtonBackgroundDrawable);
            } else {button.setBackgroundDrawable(emptyButtonBackgroundDrawable);}
            button.setTextColor(emptyButtonTextColor);
            button.setText(emptyButtonText);
            button.setAllCaps(false);
            // With a null listener the button is shown but has no click handler.
            if (onClickListener != null) {button.setOnClickListener(onClickListener);}
            layout.addView(button);
        }

        layout.setVisibility(GONE); // Initially need to set view not visible
        baseLayout.addView(layout);
        viewEmpty = layout;
    }

    /**
     * Only the empty view and the list are rechecked; the error and loading overlays do not depend
     * on the empty view.
     */
    public void setEmptyView(View emptyView) {
        viewEmpty = emptyView;
        updateEmptyView();
    }

    /**
     * Only stores the values; they reach the screen when setupHandlers rebuilds the empty overlay.
     */
    public void setEmptyLayoutData(String emptyTitleText, String emptyDescText, Drawable emptyImageDrawable) {
        this.emptyTitleText = emptyTitleText;
        this.emptyDescText = emptyDescText;
        this.emptyImageDrawable = emptyImageDrawable;
    }

    public void setShowEmptyButton(Boolean showEmptyButton) {this.showEmptyButton = showEmptyButton;}


    /**
     * Base for adapters whose list ends in one footer row. bindLoadingView casts its holder to
     * LoadingViewHolder, so subclasses must create that holder for VIEW_TYPE_LOADING and pass it
     * there.
     */
    public abstract static class ContinueFetchRecyclerAdapter<VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter {
        private RecyclerView recyclerView;
        private OnLoadMoreListener onLoadMoreListener;
        /**
         * Number of real items, supplied by the subclass through the constructor or
         * notifyDataSetChanged(int) rather than read from the data.
         */
        private int dataSize = 0;
        public final int VIEW_TYPE_ITEM = 0, VIEW_TYPE_LOADING = 1;
        /**
         * isLoading blocks repeated onLoadMore calls while a page is pending; moreData false stops
         * both the scroll check and the delayed check in setLoaded.
         */
        private boolean isLoading = false, moreData = true;
        private int dataThreshold = 1;
        private String stringDone = "", stringError = "";
        private Drawable drawError;
        private View.OnClickListener onClickListener;
        /**
         * currentStatus picks which footer part bindLoadingView shows; STATUS_NONE leaves the
         * footer blank.
         */
        public final int STATUS_NONE = 0, STATUS_LOADING = 1, STATUS_DONE = 2, STATUS_ERROR = 3;
        private int currentStatus = STATUS_NONE;
        /**
         * The last footer holder bound, rebound on each status change so the footer updates
         * without a notify call.
         */
        private RecyclerView.ViewHolder loadingHolder;

        @SuppressWarnings("unused")
        private ContinueFetchRecyclerAdapter() {}

        public ContinueFetchRecyclerAdapter(RecyclerView recyclerView, int dataSize, int dataThreshold, OnLoadMoreListener onLoadMoreListener) {
            this.onLoadMoreListener = onLoadMoreListener;
            this.dataThreshold = dataThreshold;
            this.dataSize = dataSize;
            this.moreData = true;
            this.recyclerView = recyclerView;
            // Each new adapter replaces the RecyclerView's scroll listeners with its own, so
            // earlier adapters stop paging.
            recyclerView.clearOnScrollListeners();
            recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    super.onScrolled(recyclerView, dx, dy);
                    // The layout manager must be a LinearLayoutManager or a subclass; any other
                    // type makes this cast throw ClassCastException.
                    LinearLayoutManager linearLayoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
                    int lastVisibleItem = linearLayoutManager.findLastCompletelyVisibleItemPosition();
                    // Any position from the threshold on counts, so a fling past it still fires.
                    // With dataSize 20 and threshold 1 it fires once position 19 or later is the
                    // last completely visible item.
                    if (!isLoading && (lastVisibleItem) >= (ContinueFetchRecyclerAdapter.this.dataSize - ContinueFetchRecyclerAdapter.this.dataThreshold) && ContinueFetchRecyclerAdapter.this.moreData) {
                        // Set before onLoadMore runs, so a scroll event raised during the callback
                        // finds isLoading true and does not request the page again.
                        isLoading = true;
                        currentStatus = STATUS_LOADING;
                        if (ContinueFetchRecyclerAdapter.this.onLoadMoreListener != null) {ContinueFetchRecyclerAdapter.this.onLoadMoreListener.onLoadMore();}
                        // Refreshes the footer to show the progress bar.
                        resetLoadingHolder();
                    }
                }
            });
        }

        /**
         * Uses a threshold of 1.
         */
        public ContinueFetchRecyclerAdapter(RecyclerView recyclerView, int dataSize, OnLoadMoreListener onLoadMoreListener) {
            this(recyclerView, dataSize, 1, onLoadMoreListener);
        }

        public void setLoaded() {
            // Call once a requested page has arrived; dataSize should already reflect it through
            // notifyDataSetChanged(int) before the delayed check below runs.
            isLoading = false;
            currentStatus = STATUS_NONE;
            resetLoadingHolder();
            // Re-check after a short delay whether the list end is already visible and more data is needed
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    LinearLayoutManager linearLayoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
                    int lastVisibleItem = linearLayoutManager.findLastCompletelyVisibleItemPosition();
                    // Unlike the scroll check this needs an exact match: with dataSize 20 and
                    // threshold 1 it fires only when the last completely visible position is 20
                    // (the footer) or 19.
                    if (!isLoading && moreData && ((lastVisibleItem) == ContinueFetchRecyclerAdapter.this.dataSize || (lastVisibleItem) == (ContinueFetchRecyclerAdapter.this.dataSize - ContinueFetchRecyclerAdapter.this.dataThreshold))) {
                        isLoading = true;
                        currentStatus = STATUS_LOADING;
                        if (ContinueFetchRecyclerAdapter.this.onLoadMoreListener != null) {ContinueFetchRecyclerAdapter.this.onLoadMoreListener.onLoadMore();}
                        resetLoadingHolder();
                        System.out.println("Checking Page :: Loaded from setLoaded");
                    }
                }
            }, 500);
        }

        @Override
        public int getItemCount() {return (dataSize > 0) ? dataSize + 1 : 0;}

        @Override
        public int getItemViewType(int position) {
            // With dataSize 3, positions 0 to 2 are items and position 3 is the footer.
            return (dataSize - 1 >= position) ? VIEW_TYPE_ITEM : VIEW_TYPE_LOADING;
        }

        /**
         * getItemCount depends on dataSize, so a change in item count must go through this method
         * and not the plain notifyDataSetChanged.
         */
        public void notifyDataSetChanged(int dataSize) {
            this.dataSize = dataSize;
            notifyDataSetChanged();
        }

        public void stopLoading() {
            // Ends paging and shows an empty done text in the footer.
            currentStatus = STATUS_DONE;
            stringDone = "";
            moreData = false;
            resetLoadingHolder();
        }

        public void stopLoading(String stringDone) {
            currentStatus = STATUS_DONE;
            this.stringDone = stringDone;
            moreData = false;
            resetLoadingHolder();
        }

        public void showError(String stringError, Drawable drawError, View.OnClickListener onClickListener) {
            // Stops paging until resetError is called and shows the error text, background and
            // click listener in the footer.
            currentStatus = STATUS_ERROR;
            moreData = false;
            this.stringError = stringError;
            this.drawError = drawError;
            this.onClickListener = onClickListener;
            resetLoadingHolder();
        }

        public void resetError(){
            // Shows the spinner and re-enables paging, but does not call onLoadMore itself; the
            // caller starts the retry.
            currentStatus = STATUS_LOADING;
            moreData = true;
            resetLoadingHolder();
        }

        private void resetLoadingHolder() {if (loadingHolder != null) {bindLoadingView(this.loadingHolder);}}

        public void bindLoadingView(RecyclerView.ViewHolder holder) {
            loadingHolder = holder;
            // All three parts are set INVISIBLE first, so they keep their space in the footer, and
            // then only the part for the current status is shown.
            LoadingViewHolder loadingViewHolder = (LoadingViewHolder)holder;
            loadingViewHolder.progressBar.setVisibility(View.INVISIBLE);
            loadingViewHolder.txtDone.setVisibility(View.INVISIBLE);
            loadingViewHolder.lytError.setVisibility(View.INVISIBLE);
            switch (currentStatus){
                case STATUS_LOADING:
                    loadingViewHolder.progressBar.setVisibility(View.VISIBLE);
                    break;
                case STATUS_DONE:
                    loadingViewHolder.txtDone.setVisibility(View.VISIBLE);
                    loadingViewHolder.txtDone.setText(stringDone);
                    break;
                case STATUS_ERROR:
                    loadingViewHolder.lytError.setVisibility(View.VISIBLE);
                    loadingViewHolder.txtError.setText(stringError);
                    // setBackground exists from API 16; older devices use setBackgroundDrawable.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {//Setting Drawable based on sdk version
                        loadingViewHolder.btnError.setBackground(drawError);
                    } else {loadingViewHolder.btnError.setBackgroundDrawable(drawError);}
                    loadingViewHolder.btnError.setOnClickListener(onClickListener);
                    break;
            }
        }

        /**
         * The footer layout must contain these five ids, otherwise the matching fields stay null
         * and bindLoadingView throws when it uses them.
         */
        public static class LoadingViewHolder extends RecyclerView.ViewHolder {
            public ProgressBar progressBar;
            public TextView txtDone;
            private TextView txtError;
            private Button btnError;
            private RelativeLayout lytError;

            public LoadingViewHolder(View itemView) {
                super(itemView);
                progressBar = itemView.findViewById(R.id.progressBar1);
                txtDone = itemView.findViewById(R.id.txtPendingNoData);
                txtError = itemView.findViewById(R.id.txtError);
                btnError = itemView.findViewById(R.id.btnError);
                lytError = itemView.findViewById(R.id.lytError);
            }
        }
    }
}
