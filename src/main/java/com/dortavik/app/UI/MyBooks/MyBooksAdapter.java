/*
 * Shows the user's purchased books in a RecyclerView list that mixes banner-ad rows in among the
 * book rows, and wires each row's buttons to download, update, delete, play, read and shop
 * actions. getItemCount and getItemViewType lay out the combined rows. onBindViewHolder maps each
 * book row back to a list index and stores that index as the tag on every button, so click
 * handlers look the book up again in purchasedBooksList. Download, update, play and read clicks
 * lead into makeRequestForChapters, whose Volley response listener parses the chapter list and
 * then, according to a callFrom code, starts a download, opens the player or opens the reader.
 * While a download runs, the adapter keeps the downloading row's progress label in a field, which
 * updateDownloadProgress refreshes from DownloadManager, and onImageDownload records where
 * ImageDownloadTask saved the cover.
 */
package com.dortavik.app.UI.MyBooks;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.URLUtil;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.NetworkImageView;
import com.android.volley.toolbox.NetworkRoundedImageView;
import com.dortavik.app.BuildConfig;
import com.dortavik.app.Business.Downloader.DownloadManager;
import com.dortavik.app.Business.Downloader.ImageDownloadCallback;
import com.dortavik.app.Business.Downloader.ImageDownloadTask;
import com.dortavik.app.Business.FileHandler;
import com.dortavik.app.Business.GoogleAds.BannerAdManager;
import com.dortavik.app.Business.ImageHandling.ImageModifier;
import com.dortavik.app.Business.ServerConnector.VolleyErrorHandler;
import com.dortavik.app.Business.ServerConnector.VolleyGet;
import com.dortavik.app.Business.Service.MediaPlaybackServiceManager;
import com.dortavik.app.Model.Constants.AppConfig;
import com.dortavik.app.Model.Constants.GeneralConstants;
import com.dortavik.app.Model.CustomObjects.ChapterObject;
import com.dortavik.app.Model.CustomObjects.PurchasedBookObject;
import com.dortavik.app.Model.DatabaseAccess.ChaptersDataManager;
import com.dortavik.app.Model.DatabaseAccess.PurchasedBooksDataManager;
import com.dortavik.app.Model.SharedPreferenceAccess.SharedPreferenceManager;
import com.dortavik.app.R;
import com.dortavik.app.UI.BookDetail.PurchasedBooks.PurchasedBooksActivity;
import com.dortavik.app.UI.Player.PlayerActivity;
import com.dortavik.app.UI.ReadBook.ReadBookActivity;
import com.dortavik.app.Utils.DeviceUtils;
import com.dortavik.app.Utils.ToastUtils;
import com.dortavik.app.Model.Constants.APIConstants;
import com.google.android.gms.ads.AdView;
import com.calbetra.logger.Business.Logger;
import com.calbetra.recyclerextended.RecyclerViewExtended;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * MyBooks recycler view adapter
 */

public class MyBooksAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements ImageDownloadCallback{
    /**
     * Backing list of books. RecyclerView positions are not indexes into it, because ad rows are
     * mixed in, so every lookup goes through the mapping in onBindViewHolder or through an index
     * stored as a view tag. updateList replaces it as a whole.
     */
    private ArrayList<PurchasedBookObject> purchasedBooksList;
    /**
     * Number of book rows between ads. With four or more books, every fifth position (4, 9, 14,
     * ...) is an ad; the divisor 5 in onBindViewHolder and AD_INTERVAL + 1 in getItemViewType both
     * follow from this value.
     */
    private final static int AD_INTERVAL = 4;
    private Context context;
    /**
     * Progress label of the row last bound to the downloading book, or null if no such row has
     * been bound since construction or the last updateList; updateDownloadProgress writes to this
     * view only.
     */
    private TextView txtDownloadProgress;
    /**
     * View types produced by getItemViewType; onCreateViewHolder inflates a book cell for
     * TYPE_ITEM and an ad cell for TYPE_AD.
     */
    public static final int TYPE_ITEM = 1;
    public static final int TYPE_AD = 2;

    /**
     * Starts with no progress label; one is captured on the first bind of the downloading book's
     * row.
     */
    MyBooksAdapter(Context context, ArrayList<PurchasedBookObject> purchasedBooksList, RecyclerViewExtended recyclerView) {
        this.context = context;
        this.purchasedBooksList = purchasedBooksList;
        this.txtDownloadProgress = null;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Any view type other than the two constants yields null, and getItemViewType returns only
        // those two.
        if (viewType == TYPE_ITEM) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.my_books_cell, parent, false);
            return new ViewHolder(view);
        } else if (viewType == TYPE_AD) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.cell_item_ad, parent, false);
            return new AdHolder(view);
        }
        return null;
    }

    /**
     * Holds a book row's views. The field initializers can use itemView because Java runs them
     * only after super(itemView) has returned.
     */
    class ViewHolder extends RecyclerView.ViewHolder {
        TextView txtBookName = itemView.findViewById(R.id.txtMyBooksBookName);
        TextView txtAuthorName = itemView.findViewById(R.id.txtMyBooksAuthorName);
        LinearLayout linLayActions = itemView.findViewById(R.id.linLayActions);
        NetworkImageView nImgBook = itemView.findViewById(R.id.nImgMyBook);
        ImageView imgPlay = itemView.findViewById(R.id.circleImgPlay);
        ImageView imgDownload = itemView.findViewById(R.id.circleImgDownload);
        ImageView imgDelete = itemView.findViewById(R.id.circleImgDelete);
        ImageView imgUpdate = itemView.findViewById(R.id.circleImgUpdate);
        CardView cardMyBook = itemView.findViewById(R.id.cardMyBooks);
        ImageView imgRead = itemView.findViewById(R.id.circleImgRead);
        ImageView imgBook = itemView.findViewById(R.id.imgMyBook);
        NetworkRoundedImageView nImgShop = itemView.findViewById(R.id.circleImgShop);
        ProgressBar progressDownload = itemView.findViewById(R.id.progressDownload);
        TextView txtDownloadProgress = itemView.findViewById(R.id.txtMyBooksDownloadProgress);

        ViewHolder(View itemView) {
            super(itemView);
        }
    }

    /**
     * Holds an ad row's banner view, looked up once when the holder is created.
     */
    class AdHolder extends RecyclerView.ViewHolder {
        AdView adView;

        AdHolder(View itemView) {
            super(itemView);
            adView = itemView.findViewById(R.id.adDashboardBanner);
        }
    }

    /**
     * Every visibility and listener is set again on each bind, because holders are recycled
     * between books and would otherwise keep the previous book's state.
     */
    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        if (getItemViewType(position) == TYPE_ITEM) {
            ViewHolder vHolder = (ViewHolder) holder;
            int pos;
            // Converts a row position to a list index by subtracting the ad rows before it, one
            // per five positions. Example: position 5 gives 5 - 1 = 4 and position 10 gives 10 - 2
            // = 8. Positions 0 to 3 map to themselves, and position 4, when it exists, is always
            // an ad.
            if (position > AD_INTERVAL) {
                pos = position - position / 5;
            } else {
                pos = position;
            }
            final PurchasedBookObject purchasedBookObject = purchasedBooksList.get(pos);
            vHolder.txtBookName.setText(purchasedBookObject.getBookName());
            vHolder.txtAuthorName.setText("By " + purchasedBookObject.getAuthorName());
            // Tints the indeterminate download spinner white on every bind.
            vHolder.progressDownload.getIndeterminateDrawable().setColorFilter(ContextCompat.getColor(context, R.color.white), PorterDuff.Mode.SRC_IN);

            //If local image exits show local image else load network image.
            vHolder.nImgBook.setDefaultImageResId(R.drawable.app_icon_default);
            // Prefers a cover already saved on disk. The network view and the plain image view
            // swap visibility so only one of them shows.
            File imgFile = new File(purchasedBookObject.getLocalImageUrl());
            if (imgFile.exists()) {
                try {
                    vHolder.nImgBook.setVisibility(View.GONE);
                    vHolder.imgBook.setVisibility(View.VISIBLE);
                    // The local path becomes a file URI for ImageModifier.DownscaleBitmap. If the
                    // file cannot be opened, the row falls back to the server image loaded through
                    // Volley's ImageLoader, with default and error placeholders.
                    Bitmap scaledBitmap = ImageModifier.DownscaleBitmap(context, Uri.parse("file://" + purchasedBookObject.getLocalImageUrl()), 200);
                    vHolder.imgBook.setImageBitmap(scaledBitmap);
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                    Logger.getInstance().write(Logger.LogLevel.Error, "MyBooksAdapter", "onBindViewHolder", e.getMessage(), e.getStackTrace());
                    vHolder.nImgBook.setVisibility(View.VISIBLE);
                    vHolder.imgBook.setVisibility(View.GONE);
                    vHolder.nImgBook.setDefaultImageResId(R.drawable.app_icon_default);
                    vHolder.nImgBook.setErrorImageResId(R.drawable.app_icon_error);
                    vHolder.nImgBook.setImageUrl(purchasedBookObject.getServerImageUrl(), VolleyGet.getInstance().getImageLoader());
                }
            } else {
                vHolder.nImgBook.setVisibility(View.VISIBLE);
                vHolder.imgBook.setVisibility(View.GONE);
                vHolder.nImgBook.setDefaultImageResId(R.drawable.app_icon_default);
                vHolder.nImgBook.setErrorImageResId(R.drawable.app_icon_error);
                vHolder.nImgBook.setImageUrl(purchasedBookObject.getServerImageUrl(), VolleyGet.getInstance().getImageLoader());
            }
            // The card carries the book object itself as its tag, so a click opens the detail
            // screen for whichever book the holder was last bound to.
            vHolder.cardMyBook.setTag(purchasedBookObject);
            vHolder.cardMyBook.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    PurchasedBookObject book = (PurchasedBookObject) v.getTag();
                    Intent intent = new Intent(context, PurchasedBooksActivity.class);
                    intent.putExtra("Object", book);
                    context.startActivity(intent);
                }
            });
            // The download button stores the list index, not the row position, so the handler can
            // index purchasedBooksList directly.
            vHolder.imgDownload.setTag(pos);
            vHolder.imgDownload.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int position = (int) v.getTag();

                    // Requires a connection and then no download already in progress. The book's
                    // folder is created before the chapter request so the download has a target
                    // directory.
                    if (DeviceUtils.isOnline(context)) {
                        if (!SharedPreferenceManager.getInstance().isDownloading(context)) {
                            PurchasedBookObject purchasedBook = purchasedBooksList.get(position);
                            FileHandler.getInstance().createDirectory(AppConfig.getBookPath(context, purchasedBook.getServerId()));
                            makeRequestForChapters(position, GeneralConstants.MYBOOKS_DOWNLOAD);
                        } else {
                            ToastUtils.showToastCenter(context, context.getString(R.string.purchased_activity_download_progress));
                        }
                    } else {
                        ToastUtils.showToastCenter(context, context.getString(R.string.download_unable));
                    }
                }
            });
            vHolder.imgUpdate.setTag(pos);
            vHolder.imgUpdate.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int position = (int) v.getTag();
                    // Update reuses the download path with MYBOOKS_DOWNLOAD, but it checks the
                    // download flag before connectivity. It also refuses, with a toast, a book
                    // whose server id matches the book loaded in the playback service.
                    if (!SharedPreferenceManager.getInstance().isDownloading(context)) {
                        if (DeviceUtils.isOnline(context)) {
                            if (MediaPlaybackServiceManager.getInstance().getCurrentBook(context) != null && MediaPlaybackServiceManager.getInstance().getCurrentBook(context).getServerId() == purchasedBooksList.get(position).getServerId()) {
                                ToastUtils.showToastCenter(context, context.getString(R.string.purchased_book_cant_update));
                            } else {
                                PurchasedBookObject purchasedBook = purchasedBooksList.get(position);
                                FileHandler.getInstance().createDirectory(AppConfig.getBookPath(context, purchasedBook.getServerId()));
                                makeRequestForChapters(position, GeneralConstants.MYBOOKS_DOWNLOAD);
                            }
                        } else {
                            ToastUtils.showToastCenter(context, context.getString(R.string.update_unable));
                        }
                    } else {
                        ToastUtils.showToastCenter(context, context.getString(R.string.purchased_activity_download_progress));
                    }
                }
            });
            vHolder.imgDelete.setTag(pos);
            //Opens alert dialog to delete book locally.
            vHolder.imgDelete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The list index is captured as final at click time, so the confirmation
                    // callback acts on the same book.
                    final int pos = (int) v.getTag();
                    // A book loaded in the playback service cannot be deleted; the confirmation
                    // dialog appears only for other books.
                    if (MediaPlaybackServiceManager.getInstance().getCurrentBook(context) != null && MediaPlaybackServiceManager.getInstance().getCurrentBook(context).getServerId() == purchasedBooksList.get(pos).getServerId()) {
                        ToastUtils.showToastCenter(context, context.getString(R.string.purchased_book_cant_delete));
                    } else {
                        new AlertDialog.Builder(context)
                                .setTitle(context.getString(R.string.mybooks_delete_title))
                                .setMessage(context.getString(R.string.mybooks_delete_message))
                                .setIcon(android.R.drawable.ic_dialog_alert)
                                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        PurchasedBookObject purchasedBook = purchasedBooksList.get(pos);
                                        // Checks again at confirmation time, because a download of
                                        // this book may have started while the dialog was open; in
                                        // that case nothing is deleted.
                                        if (DownloadManager.getInstance().getDownloadingBookId() != purchasedBook.getServerId()) {
                                            //Removing folder from memory
                                            FileHandler.getInstance().deleteDirectory(AppConfig.getBookPath(context, purchasedBook.getServerId()));
                                            // Removes the book's folder and its stored chapters,
                                            // marks the in-memory object as not downloaded, then
                                            // rebinds every row so the download button reappears
                                            // and the play button hides.
                                            PurchasedBooksDataManager.getInstance().deleteChaptersForBook(context, purchasedBook.getServerId());
                                            ToastUtils.showToastCenter(context, context.getString(R.string.MyBooks_remove_success));
                                            purchasedBook.setDownloaded(false);
                                            notifyDataSetChanged();
                                        } else {
                                            ToastUtils.showToastCenter(context, context.getString(R.string.purchased_activity_download_progress));
                                        }
                                    }
                                }).setNegativeButton(android.R.string.no, null).show();
                    }
                }
            });
            // The download button follows the downloaded flag, but the block below overrides it
            // while this book is downloading, so these two checks must stay in this order.
            if (purchasedBookObject.isDownloaded()) {
                vHolder.imgDownload.setVisibility(View.GONE);
            } else {
                vHolder.imgDownload.setVisibility(View.VISIBLE);
            }
            // Shows the spinner and progress label only for the book that DownloadManager reports
            // as downloading.
            if (DownloadManager.getInstance().getDownloadingBookId() == purchasedBookObject.getServerId()) {
                vHolder.progressDownload.setVisibility(View.VISIBLE);
                vHolder.imgDownload.setVisibility(View.GONE);
                vHolder.txtDownloadProgress.setVisibility(View.VISIBLE);
                // Captures the progress text of the row the downloading book is bound to and fills
                // it immediately, also when a recycled holder takes the book.
                if(txtDownloadProgress != vHolder.txtDownloadProgress) {
                    txtDownloadProgress = vHolder.txtDownloadProgress;
                    updateDownloadProgress();
                }
            } else {
                // Both progress views are hidden explicitly, because the holder may earlier have
                // shown another book's download.
                vHolder.progressDownload.setVisibility(View.GONE);
                vHolder.txtDownloadProgress.setVisibility(View.GONE);
            }
            //Opens the player, fetching the chapter list first if the book isn't downloaded
            vHolder.imgPlay.setTag(pos);
            vHolder.imgPlay.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int pos = (int) v.getTag();
                    PurchasedBookObject purchasedBook = purchasedBooksList.get(pos);
                    // Play is refused with a toast while this same book is downloading.
                    if (DownloadManager.getInstance().getDownloadingBookId() != purchasedBook.getServerId()) {
                        if (purchasedBook.isDownloaded()) {
                            // A downloaded book that is not the current book stored in shared
                            // preferences goes to the player with reset set to true. The current
                            // book opens the player with no extras.
                            if (purchasedBook.getServerId() != SharedPreferenceManager.getInstance().getCurrentBook(context)) {
                                Intent intent = new Intent(context, PlayerActivity.class);
                                intent.putExtra("reset", true);
                                intent.putExtra("book", purchasedBook);
                                context.startActivity(intent);
                            } else {
                                Intent intent = new Intent(context, PlayerActivity.class);
                                context.startActivity(intent);
                            }
                        } else {
                            //Get chapter list and open the player
                            makeRequestForChapters(pos, GeneralConstants.MYBOOKS_PLAY);
                        }
                    } else {
                        ToastUtils.showToastCenter(context, context.getString(R.string.purchased_activity_book_downloading));
                    }
                }
            });

            // Shop icon visibility and image are set for each book before its click handler is
            // attached.
            showAffiliatedIcon(vHolder.nImgShop, purchasedBookObject);

            vHolder.imgRead.setTag(pos);
            vHolder.imgRead.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    PurchasedBookObject book = purchasedBooksList.get((Integer) v.getTag());
                    // Reading needs chapter summaries in the local database. With no chapters
                    // stored it fetches and inserts them; if some summary is invalid it fetches
                    // and updates them. Only when every summary is valid does it open the reader
                    // straight away.
                    if (!ChaptersDataManager.getInstance().checkIfBookHasChapters(context, book.getServerId())) {
                        makeRequestForChapters((Integer) v.getTag(), GeneralConstants.PURCHASED_CHAPTERS_ONCLICK_NO_SUMMARY);
                    } else {
                        if (!ChaptersDataManager.getInstance().checkIfAllChaptersHaveValidSummary(context, book.getServerId())) {
                            makeRequestForChapters((Integer) v.getTag(), GeneralConstants.PURCHASED_CHAPTERS_ONCLICK_INVALID_SUMMARY);
                        } else {
                            Intent intent = new Intent(context, ReadBookActivity.class);
                            intent.putExtra("BookObject", book);
                            context.startActivity(intent);
                        }
                    }
                }
            });

            vHolder.nImgShop.setTag(pos);
            vHolder.nImgShop.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    PurchasedBookObject book = purchasedBooksList.get((Integer) v.getTag());
                    //This is to check if the url has valid format.
                    if (URLUtil.isValidUrl(book.getAffiliatedLink())) {
                        Intent webIntent = new Intent(Intent.ACTION_VIEW);
                        webIntent.setData(Uri.parse(book.getAffiliatedLink()));
                        // Verify it resolves
                        if (webIntent.resolveActivity(context.getPackageManager()) != null) {
                            context.startActivity(webIntent);
                        } else {
                            ToastUtils.showToastCenter(context, context.getString(R.string.handle_no_application));
                        }
                    } else {
                        ToastUtils.showToastCenter(context, context.getString(R.string.url_not_valid));
                    }
                }
            });

            if (purchasedBookObject.isDownloaded()) {
                vHolder.imgPlay.setVisibility(View.VISIBLE);
            } else {
                vHolder.imgPlay.setVisibility(View.GONE);
            }
        } else {
            // Any row that isn't TYPE_ITEM is treated as an ad. Free builds load its banner on
            // every bind; paid builds hide it.
            AdHolder adHolder = (AdHolder) holder;
            if (BuildConfig.IS_FREE)
                BannerAdManager.showBannerAd(context, context.getString(R.string.google_ad_application_id), adHolder.adView);
            else
                adHolder.adView.setVisibility(View.GONE);
        }
    }

    /**
     * Counts book rows plus ad rows. No books give 0 rows and no ad; one to four books get one
     * trailing ad; more than four get one ad per four books. Example: 10 books give 10 + 10 / 4 =
     * 12 rows, with ads at positions 4 and 9.
     */
    @Override
    public int getItemCount() {
        if (purchasedBooksList.size() > 0) {
            if (purchasedBooksList.size() > AD_INTERVAL) {
                return purchasedBooksList.size() + purchasedBooksList.size() / (AD_INTERVAL);
            } else {
                return purchasedBooksList.size() + 1;
            }
        }
        return 0;
    }

    @Override
    public int getItemViewType(int position) {
        // Must agree with getItemCount and with the index mapping in onBindViewHolder. With four
        // or more books, positions whose successor is a multiple of 5 (4, 9, 14, ...) are ads.
        // With fewer, the single ad sits at position size, right after the last book; for example,
        // 3 books give item rows 0 to 2 and an ad at row 3. Each decision in the first branch is
        // printed to standard output.
        if (purchasedBooksList.size() >= AD_INTERVAL) {
            if (position != 0 && (position + 1) % (AD_INTERVAL + 1) == 0) {
                System.out.println("Items :: AD - " + position);
                return TYPE_AD;
            } else {
                System.out.println("Items :: Item - " + position);
                return TYPE_ITEM;
            }
        } else {
            if (position == purchasedBooksList.size()) {
                return TYPE_AD;
            } else {
                return TYPE_ITEM;
            }
        }
    }

    /**
     * ImageDownloadTask calls this with the list index passed in initializeDownload, or with -1,
     * which is ignored. It records the path bookPath/serverId.png, the same file the task was told
     * to write. The path is stored in the database and on the list's book object, and on the
     * playback service's current book when that book has the same server id.
     */
    @Override
    public void onImageDownload(long rowIndex) {
        if (rowIndex != -1) {
            int position = (int) rowIndex;
            PurchasedBookObject purchasedBook = purchasedBooksList.get(position);
            PurchasedBooksDataManager.getInstance().updateBookLocalImageUrl(context, purchasedBook.getServerId(), AppConfig.getBookPath(context, purchasedBook.getServerId()) + File.separator + purchasedBook.getServerId() + ".png");
            purchasedBook.setLocalImageUrl(AppConfig.getBookPath(context, purchasedBook.getServerId()) + File.separator + purchasedBook.getServerId() + ".png");
            purchasedBooksList.get(position).setLocalImageUrl(purchasedBook.getLocalImageUrl());
            if (MediaPlaybackServiceManager.getInstance().getCurrentBook(context) != null && MediaPlaybackServiceManager.getInstance().getCurrentBook(context).getServerId() == purchasedBook.getServerId()) {
                MediaPlaybackServiceManager.getInstance().getCurrentBook(context).setLocalImageUrl(AppConfig.getBookPath(context, purchasedBook.getServerId()) + File.separator + purchasedBook.getServerId() + ".png");
            }
        }
    }

    //to get the list of chapters from server
    private void makeRequestForChapters(final int position, final int callFrom) {
        // A progress dialog stays up until one of the two listeners hides it.
        final ProgressDialog progressDialog = new ProgressDialog(context);
        ToastUtils.showProgress(progressDialog, false);
        // The book is looked up once and captured by both listeners, so results are applied to
        // this object even if updateList swaps the list before the response arrives.
        final PurchasedBookObject purchasedBookObject = purchasedBooksList.get(position);
        Response.Listener<JSONArray> responseListener = new Response.Listener<JSONArray>() {
            @Override
            public void onResponse(JSONArray response) {
                ToastUtils.hideProgress(progressDialog);
                ArrayList<ChapterObject> chaptersList = new ArrayList<>();
                // A null response only closes the dialog. An empty array means the server has no
                // chapters. For a book flagged as updated, the flag is cleared, the server version
                // is saved as the book's version and that row is rebound; otherwise a toast
                // reports there is nothing to download.
                if (response != null) {
                    if (response.length() == 0) {
                        if (purchasedBookObject.isUpdated()) {
                            ToastUtils.showToastCenter(context, context.getString(R.string.purchased_books_update_no_chapters));
                            purchasedBookObject.setUpdated(false);
                            PurchasedBooksDataManager.getInstance().updateBookVersion(context, purchasedBookObject.getServerId(), purchasedBookObject.getServerVersion());
                            notifyItemChanged(position);
                        } else {
                            ToastUtils.showToastCenter(context, context.getString(R.string.purchased_books_download_no_chapters));
                        }
                    } else {
                        for (int i = 0; i < response.length(); i++) {
                            // Skips entries that are not objects. Missing fields take org.json's
                            // opt defaults (0 or an empty string), and every chapter is tied to
                            // this book's server id.
                            JSONObject childObject = response.optJSONObject(i);
                            if (childObject != null) {
                                ChapterObject chapterObject = new ChapterObject();
                                chapterObject.setServerId(childObject.optLong("id"));
                                chapterObject.setChapterName(childObject.optString("title"));
                                chapterObject.setVersion(childObject.optInt("fileVersion"));
                                chapterObject.setOrder(childObject.optInt("order"));
                                chapterObject.setSummary(childObject.optString("text"));
                                chapterObject.setBookServerId(purchasedBookObject.getServerId());
                                chaptersList.add(chapterObject);
                            }
                        }
                        // The parsed list replaces the book's chapters before the dispatch on
                        // callFrom. At most one branch runs; an unrecognised code only stores the
                        // list.
                        purchasedBookObject.setChapterList(chaptersList);
                        //If clicked from download button, then initiate the download
                        if (callFrom == GeneralConstants.MYBOOKS_DOWNLOAD) {
                            initializeDownload(purchasedBookObject, position);
                        }
                        //If clicked from player, then send the object to player and play
                        else if (callFrom == GeneralConstants.MYBOOKS_PLAY) {
                            Intent intent = new Intent(context, PlayerActivity.class);
                            intent.putExtra("reset", true);
                            intent.putExtra("book", purchasedBookObject);
                            context.startActivity(intent);
                        }
                        //if user pressed read from my books and does not have locally available chapters
                        else if (callFrom == GeneralConstants.PURCHASED_CHAPTERS_ONCLICK_NO_SUMMARY) {
                            for (int j = 0; j < purchasedBookObject.getChapterList().size(); j++) {
                                ChaptersDataManager.getInstance().insertChapterDetails(context, purchasedBookObject.getChapterList().get(j));
                            }
                            Intent intent = new Intent(context, ReadBookActivity.class);
                            intent.putExtra("BookObject", purchasedBookObject);
                            context.startActivity(intent);
                        }
                        //if users re-reads the book, this will update the summary details of the chapters
                        else if (callFrom == GeneralConstants.PURCHASED_CHAPTERS_ONCLICK_INVALID_SUMMARY) {
                            for (ChapterObject chapterObject : purchasedBookObject.getChapterList()) {
                                ChaptersDataManager.getInstance().updateSummaryDetails(context, chapterObject.getServerId(), chapterObject.getSummary());
                            }
                            Intent intent = new Intent(context, ReadBookActivity.class);
                            intent.putExtra("BookObject", purchasedBookObject);
                            context.startActivity(intent);
                        }
                    }
                }
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                ToastUtils.hideProgress(progressDialog);
                // On failure the book's download-in-progress flag is cleared. On the
                // invalid-summary read path, the reader still opens if at least one stored chapter
                // has a valid summary; every other failure goes to VolleyErrorHandler.
                purchasedBookObject.setDownloadInProgress(false);
                if (error.getMessage() != null) {
                    Logger.getInstance().write(Logger.LogLevel.Error, "MyBooksAdapter", "makeRequestForChapters", "Api Error Response" + error.getMessage(), null);
                } else {
                    Logger.getInstance().write(Logger.LogLevel.Error, "MyBooksAdapter", "makeRequestForChapters", "Api Error ResponseUnknown Error", null);
                }

                if (callFrom == GeneralConstants.PURCHASED_CHAPTERS_ONCLICK_INVALID_SUMMARY && ChaptersDataManager.getInstance().checkIfAnyChaptersHaveValidSummary(context, purchasedBookObject.getServerId())) {
                    Intent intent = new Intent(context, ReadBookActivity.class);
                    intent.putExtra("BookObject", purchasedBookObject);
                    context.startActivity(intent);
                } else {
                    VolleyErrorHandler.getVolleyErrorType(error, context);
                }
            }
        };
        Logger.getInstance().write(Logger.LogLevel.Info, "MyBooksAdapter", "makeRequestForChapters", "Getting chapters list");

        // Requests the chapter list by appending the book's server id to GET_CHAPTER_LIST, without
        // authorization. The listeners run later, so this method returns before any result
        // arrives.
        VolleyGet.getInstance().makeJsonArrayRequestUnauthorized(Request.Method.GET, APIConstants.GET_CHAPTER_LIST + purchasedBookObject.getServerId(), null, responseListener, errorListener);
    }

    //Initialize when clicked on download button
    private void initializeDownload(PurchasedBookObject purchasedBook, int position) {
        //Fetching cover image
        new ImageDownloadTask(AppConfig.getBookPath(context, purchasedBook.getServerId()) + File.separator + purchasedBook.getServerId() + ".png", position, this).execute(purchasedBook.getServerImageUrl());
        //Downloading chapters
        DownloadManager.getInstance().downloadChapters(context, purchasedBook);
    }

    //updates the download progress to the textview
    public void updateDownloadProgress() {
        // DownloadManager's index is zero-based and is shown one-based, so -1 becomes 0 and shows
        // the init message. A progress of 0 shows the processing message; anything else adds the
        // percent. Example: index 2 of 7 items at progress 45 shows the download_chapter text
        // followed by 3/7 - 45%. Nothing is written while no label is captured.
        int currentDownloadingIndex;
        int currentDownloadProgress;
        currentDownloadingIndex = DownloadManager.getInstance().getCurrentDownloadingIndex() + 1;
        currentDownloadProgress = (int) DownloadManager.getInstance().getCurrentProgress();
        if (this.txtDownloadProgress != null) {
            if (currentDownloadingIndex == 0) {
                this.txtDownloadProgress.setText(context.getString(R.string.download_init));
            } else if (currentDownloadProgress == 0) {
                this.txtDownloadProgress.setText(context.getString(R.string.processing_chapter) + " " + currentDownloadingIndex + "/" + DownloadManager.getInstance().getNumberOfItemsForDownload());
            } else {
                this.txtDownloadProgress.setText(context.getString(R.string.download_chapter) + " " + currentDownloadingIndex + "/" + DownloadManager.getInstance().getNumberOfItemsForDownload() + " - " + currentDownloadProgress + "%");
            }
        }
    }

    /**
     * Replaces the list and drops the captured progress label, because rows are about to be
     * rebound; the next bind of the downloading book's row captures a new label.
     */
    public void updateList(ArrayList<PurchasedBookObject> list) {
        this.purchasedBooksList = list;
        txtDownloadProgress = null;
        notifyDataSetChanged();
    }

    //show affiliated image
    private void showAffiliatedIcon(NetworkRoundedImageView view, PurchasedBookObject book) {
        // Hides the shop icon when the book has no valid affiliate details or when its locally
        // stored icon cannot be opened. Otherwise it sets a placeholder resource, then shows the
        // downscaled local icon as the default image.
        if (!book.hasValidAffiliatedDetails()) {
            view.setVisibility(View.GONE);
        } else {
            view.setVisibility(View.VISIBLE);
            view.setDefaultImageResId(R.drawable.my_books_shop_progress);
            try {
                Bitmap scaledBitmap = ImageModifier.DownscaleBitmap(context, Uri.parse("file://" + book.getAffiliatedIconLocalUrl()), 200);
                view.setDefaultImageBitmap(scaledBitmap);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                view.setVisibility(View.GONE);
                Logger.getInstance().write(Logger.LogLevel.Error, "MyBooksAdapter", "showAffiliatedIcon", e.getMessage(), e.getStackTrace());
            }
        }
    }
}
