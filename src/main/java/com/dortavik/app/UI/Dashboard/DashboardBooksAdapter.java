/*
 * Shows a short preview of a book list as fixed-size cover cells and opens the matching detail
 * screen when a cover is tapped. Cells are sized from the screen width with the same formula as
 * AllBooksAdapter, and each cover loads through the shared Volley image loader with default and
 * error images. The click handler chooses between the purchased-book screen, which receives the
 * locally stored book with chapters, and the store page for books not yet bought.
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
import com.dortavik.app.Business.ServerConnector.VolleyGet;
import com.dortavik.app.Model.CustomObjects.BookObject;
import com.dortavik.app.Model.CustomObjects.PurchasedBookObject;
import com.dortavik.app.Model.DatabaseAccess.PurchasedBooksDataManager;
import com.dortavik.app.R;
import com.dortavik.app.UI.BookDetail.NotPurchased.BookActivity;
import com.dortavik.app.UI.BookDetail.PurchasedBooks.PurchasedBooksActivity;
import com.calbetra.recyclerextended.RecyclerViewExtended;

import java.util.ArrayList;

/*
Shows at most four book covers of a list of books
 */
public class DashboardBooksAdapter extends RecyclerView.Adapter<DashboardBooksAdapter.ViewHolder> {

    /**
     * Held by reference, not copied; getItemCount reads its current size on each call.
     */
    private ArrayList<BookObject> bookList;
    private Context context;
    /**
     * Pixel cell width and margin; on a 1080 px screen at density 3 they come to 510 and 15.
     */
    private int width = 0, margin = 0;

    DashboardBooksAdapter(Context context, ArrayList<BookObject> bookList,
                          RecyclerViewExtended recyclerViewExtended) {
        this.context = context;
        this.bookList = bookList;
        // Sets width and margin according to the screen width
        this.width = (int) ((context.getResources().getDisplayMetrics().widthPixels - (20 * context.getResources().getDisplayMetrics().density)) / 2);
        this.margin = (int) (5 * context.getResources().getDisplayMetrics().density);
    }


    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflates with the adapter's stored context rather than the parent's.
        View view = LayoutInflater.from(context).inflate(R.layout.dashboard_books_cell, parent, false);
        // Height is 0.76 of the width, truncated to whole pixels, so a 510 px cell is 387 px tall.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width, (int) (width * 0.76));
        params.setMargins(margin, margin, margin, margin);
        view.setLayoutParams(params);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        final BookObject bookObject = bookList.get(position);
        holder.nImgCover.setDefaultImageResId(R.drawable.app_icon_default);
        holder.nImgCover.setErrorImageResId(R.drawable.app_icon_error);
        holder.nImgCover.setImageUrl(bookObject.getBookImage(), VolleyGet.getInstance().getImageLoader());
        // The tag holds the adapter position, which equals the book index here because no ads are
        // interleaved; the click handler reads it back.
        holder.nImgCover.setTag(position);
        holder.nImgCover.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BookObject bookObject = bookList.get((Integer)v.getTag());
                // Looked up on every tap, but only passed on when the book is marked purchased.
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

    }

    @Override
    public int getItemCount() {
        // Caps the count at four: seven books show four cells, two books show two, an empty list
        // shows none.
        return bookList.size()<4?bookList.size():4;
    }

    private void proceedOnAdClosed(BookObject bookObject){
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

    //ViewHolder
    public class ViewHolder extends RecyclerView.ViewHolder {
        NetworkImageView nImgCover;

        public ViewHolder(View itemView) {
            super(itemView);
            nImgCover = itemView.findViewById(R.id.nImgBookCell);
        }
    }

}
