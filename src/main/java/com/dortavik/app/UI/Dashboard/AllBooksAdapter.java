/*
 * Feeds a continuously fetching book grid, inserting a banner ad slot after every four books and,
 * once at least four books are loaded, a loading cell after the last of them. getItemCount and
 * getItemViewType lay out adapter positions so that every fifth one (4, 9, 14, ...) is an ad, and
 * onBindViewHolder reverses that mapping to find which entry of bookList a cell shows. Tapping a
 * cover opens the purchased-book screen with the locally stored chapters, or the store page for
 * books not yet bought. addItems grows the shared bookList in place and reports the new size to
 * the base adapter.
 */
package com.dortavik.app.UI.Dashboard;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.toolbox.NetworkImageView;
import com.dortavik.app.BuildConfig;
import com.dortavik.app.Business.GoogleAds.BannerAdManager;
import com.dortavik.app.Business.ServerConnector.VolleyGet;
import com.dortavik.app.Model.CustomObjects.BookObject;
import com.dortavik.app.Model.CustomObjects.PurchasedBookObject;
import com.dortavik.app.Model.DatabaseAccess.PurchasedBooksDataManager;
import com.dortavik.app.R;
import com.dortavik.app.UI.BookDetail.NotPurchased.BookActivity;
import com.dortavik.app.UI.BookDetail.PurchasedBooks.PurchasedBooksActivity;
import com.google.android.gms.ads.AdView;
import com.calbetra.recyclerextended.OnLoadMoreListener;
import com.calbetra.recyclerextended.RecyclerViewExtended;

import java.util.ArrayList;

public class AllBooksAdapter extends RecyclerViewExtended.ContinueFetchRecyclerAdapter<RecyclerView.ViewHolder> {

    /**
     * Held by reference, so addItems appends to the caller's list; indexes into it are book
     * indexes, not adapter positions.
     */
    private ArrayList<BookObject> bookList;
    private Context context;
    /**
     * Cell width and outer margin in pixels, computed once in the constructor from the screen
     * metrics.
     */
    private int width = 0, margin = 0;
    /**
     * Number of books between ads; ad positions repeat every AD_INTERVAL + 1 adapter positions.
     */
    private static final int AD_INTERVAL = 4;
    /**
     * List type given at construction; addItems ignores batches tagged with any other type.
     */
    private int type;
    private boolean isLoading;
    /**
     * View type for ad cells, checked in onCreateViewHolder and getItemViewType alongside the base
     * class's VIEW_TYPE_ITEM and VIEW_TYPE_LOADING.
     */
    public static final int ITEM_TYPE_AD=3;

    AllBooksAdapter(Context context, ArrayList<BookObject> bookList,
                                      RecyclerViewExtended recyclerView,
                                      OnLoadMoreListener onLoadMoreListener,
                                      int type){
        super(recyclerView,bookList.size(), 1,onLoadMoreListener);
        this.type = type;
        this.context = context;
        this.bookList = bookList;
        isLoading = false;
        // Sets width and margin according to the screen width
        this.width = (int) ((context.getResources().getDisplayMetrics().widthPixels - (20 * context.getResources().getDisplayMetrics().density)) / 2);
        // Example: on a 1080 px wide screen at density 3, width is (1080 - 60) / 2 = 510 px and
        // the margin is 15 px, so a cell plus both margins takes 540 px, half the screen.
        this.margin = (int) (5 * context.getResources().getDisplayMetrics().density);
    }



    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == VIEW_TYPE_ITEM) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.dashboard_books_cell, parent, false);
            // Height is 76% of the width, truncated: a 510 px wide cell is 387 px tall.
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width, (int) (width * 0.76));
            params.setMargins(margin, margin, margin, margin);
            view.setLayoutParams(params);
            return new ViewHolder(view);
        }else if (viewType == VIEW_TYPE_LOADING) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.recycler_loader, parent, false);
            return new LoadingHolder(view);
        }else if(viewType==ITEM_TYPE_AD){
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.cell_item_ad, parent, false);
            return new AdHolder(view);
        }
        // Any other view type yields no holder.
        return null;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int pos) {
        if (holder instanceof ViewHolder) {
            ViewHolder viewHolder= (ViewHolder) holder;
            int position;
            // Converts the adapter position to a book index by subtracting the ads before it: pos
            // 6 gives 6 - 6/5 = 5, and pos 10 gives 10 - 2 = 8, since ads sit at 4 and 9.
            // Positions up to 4 need no shift because the first ad is at 4.
            if(pos>AD_INTERVAL){
                position=pos-pos/(AD_INTERVAL+1);
            }else {
                position=pos;
            }
            System.out.println("Positions -"+pos+","+position);
            final BookObject bookObject = bookList.get(position);

            viewHolder.nImgCover.setDefaultImageResId(R.drawable.app_icon_default);
            viewHolder.nImgCover.setErrorImageResId(R.drawable.app_icon_error);
            viewHolder.nImgCover.setImageUrl(bookObject.getBookImage(), VolleyGet.getInstance().getImageLoader());
            // The tag carries the book index, so the click handler reads the book the cell shows
            // now, even after the holder is rebound to another position.
            viewHolder.nImgCover.setTag(position);

            viewHolder.nImgCover.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    BookObject bookObject = bookList.get((Integer)v.getTag());
                    // The stored copy with chapters is looked up before the purchase check and is
                    // only passed on for purchased books.
                    PurchasedBookObject bookObjectWithChapters = PurchasedBooksDataManager.getInstance().getBookWithChaptersById(context, bookObject.getBookId());

                    if (bookObject.isPurchased()) {
                        Intent intent = new Intent(context, PurchasedBooksActivity.class);
                        intent.putExtra("Object", bookObjectWithChapters);
                        context.startActivity(intent);
                    } else {
                        Intent intent = new Intent(context, BookActivity.class);
                        intent.putExtra("bookObject", bookObject);
                        context.startActivity(intent);
                    }
                }
            });

            int padding = (int) context.getResources().getDimension(R.dimen.dashboard_activity_all_books_recycler_padding);
            // Even adapter positions get left padding and odd ones right padding; parity comes
            // from pos, so ad slots count toward it.
            if (pos % 2 == 0) {
                viewHolder.view.setPadding(padding, 0, 0, 0);
            }
            else if(pos % 2==1){
                viewHolder.view.setPadding(0, 0, padding ,0);
            }
        }else if(holder instanceof LoadingViewHolder) {
            // LoadingHolder extends LoadingViewHolder, so loading cells created in
            // onCreateViewHolder land here.
            super.bindLoadingView(holder);
        }else if(holder instanceof AdHolder){
            AdHolder adHolder= (AdHolder) holder;
            // Free builds request the banner again each time an ad slot is bound; paid builds hide it.
            if (BuildConfig.IS_FREE)
                BannerAdManager.showBannerAd(context,context.getString(R.string.google_ad_application_id),adHolder.adView);
            else
                adHolder.adView.setVisibility(View.GONE);
        }
    }


    /**
     * Adds one slot per full group of four books to the base count: 8 books give 8 / 4 = 2 ad
     * slots. Below four books only the base count is returned.
     */
    @Override
    public int getItemCount() {
        //Displays an ads on every 4th item in a list of book for display banner ad
        return bookList.size() >= AD_INTERVAL ? super.getItemCount() + bookList.size() / (AD_INTERVAL) : super.getItemCount();

    }

    @Override
    public int getItemViewType(int position) {
        if (bookList.size() >= AD_INTERVAL) {
            // The position just past all books and their ads is the loading cell: with 8 books
            // that is 8 + 8/4 = 10.
            if (position == bookList.size() + bookList.size() / AD_INTERVAL) {
                return VIEW_TYPE_LOADING;
            } else if ((position != 0) && ((position + 1) % (AD_INTERVAL+1) == 0)) {
                return ITEM_TYPE_AD;
            } else {
                return VIEW_TYPE_ITEM;
            }
        }else {
            //If total items is less than the AD_INTERVAL but greater than 0 then it returns Ad on the last item
            if ((position == bookList.size())) {
                return ITEM_TYPE_AD;
            }else{
                return VIEW_TYPE_ITEM;
            }
        }
    }

    //Appends books to the book list
    public void addItems(ArrayList<BookObject> bookObjects, int type){
        // Only batches whose type matches the one given at construction are appended; others are
        // dropped without any notification.
        if(this.type == type) {
            bookList.addAll(bookObjects);
            // Passes the new total book count to the base adapter, not the item count that
            // includes ad slots.
            super.notifyDataSetChanged(bookList.size());
        }
    }

    //ViewHolder
    class ViewHolder extends RecyclerView.ViewHolder {
        /**
         * Whole cell, kept so onBindViewHolder can set its padding.
         */
        View view;
        NetworkImageView nImgCover;

        ViewHolder(View itemView) {
            super(itemView);
            this.view = itemView;
            nImgCover = itemView.findViewById(R.id.nImgBookCell);
        }
    }

    /*
    Ad Holder for displaying google ad
     */
    class AdHolder extends RecyclerView.ViewHolder {
        AdView adView;
        AdHolder(View itemView) {
            super(itemView);
            adView=itemView.findViewById(R.id.adDashboardBanner);
        }
    }

    /**
     * Returned for VIEW_TYPE_LOADING, so onBindViewHolder recognizes it as a LoadingViewHolder and
     * hands it to bindLoadingView.
     */
    public static class LoadingHolder extends RecyclerViewExtended.ContinueFetchRecyclerAdapter.LoadingViewHolder{
        LoadingHolder(View itemView) {
            super(itemView);
        }
    }
}
