/*
 * Shows the user's purchased books from the local database in a searchable list, keeps their
 * versions and affiliate details in step with the server, and docks a small player while playback
 * is running. Each resume reloads the list from PurchasedBooksDataManager, then sends the server
 * ids of the listed books to the versions endpoint. The reply updates versions and affiliate data
 * in the database, starts downloads for icons that have no local file, and reloads the list again.
 * Four broadcast receivers, registered in onStart and removed in onStop, reload or refresh the
 * list as downloads start, finish, progress or deliver an icon. onPostResume adds the player
 * fragment and onPause removes it again.
 */
package com.dortavik.app.UI.MyBooks;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.dortavik.app.BuildConfig;
import com.dortavik.app.Business.Downloader.AffiliatedIconDownloadTask;
import com.dortavik.app.Business.FileHandler;
import com.dortavik.app.Business.ServerConnector.VolleyErrorHandler;
import com.dortavik.app.Business.ServerConnector.VolleyGet;
import com.dortavik.app.Business.Service.MediaPlaybackService;
import com.dortavik.app.Model.CustomObjects.PurchasedBookObject;
import com.dortavik.app.Model.DatabaseAccess.PurchasedBooksDataManager;
import com.dortavik.app.R;
import com.dortavik.app.UI.Dashboard.DashboardActivity;
import com.dortavik.app.UI.Player.AudioFrag;
import com.dortavik.app.UI.Player.PlayerActivity;
import com.dortavik.app.Utils.DeviceUtils;
import com.dortavik.app.Utils.ToastUtils;
import com.dortavik.app.Model.Constants.APIConstants;
import com.calbetra.logger.Business.Logger;
import com.calbetra.recyclerextended.RecyclerViewExtended;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Activity to show a music player for currently playing book, a list of purchased summaries,
 * their download progress and search in purchased summaries
 */

public class MyBooksActivity extends AppCompatActivity {

    /**
     * Set to this activity in init and passed to the data manager, adapters, dialogs and toasts.
     */
    private Context context;
    private RecyclerViewExtended recyclerPurchasedBooks;
    /**
     * The full list as read from the database; it is only ever replaced by a fresh database read.
     * Search results go into separate lists, so filtering never shrinks this one.
     */
    private ArrayList<PurchasedBookObject> purchasedBooksList;
    /**
     * Replaced with a new adapter on every reload, filter change and list reset; the receivers and
     * refreshIconOnUI always use whichever instance is current.
     */
    private MyBooksAdapter purchasedBooksAdapter;
    private BroadcastReceiver broadcastReceiver;
    /**
     * Non-null only between onPostResume, which creates it while playback runs, and the next
     * onPause, which removes it.
     */
    private AudioFrag audioFrag;
    /**
     * Assigned in onPostResume; onPause reads it only when audioFrag is set, and audioFrag is
     * created after this assignment.
     */
    private CardView cardAudioFrag;
    private BroadcastReceiver downloadStartReceiver;
    private BroadcastReceiver downloadProgressReceiver;
    private BroadcastReceiver affiliatedDownloadReceiver;
    private SearchView searchView;
    /**
     * The search item from the options menu; it and searchView stay null until onCreateOptionsMenu
     * has run.
     */
    private MenuItem menuItem;
    private int page = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.my_books_activity);
        // onStart and onResume run after this and read purchasedBooksList and
        // recyclerPurchasedBooks, so both must be set up here first.
        init();
    }

    /**
     * Binding layout to java objects, setting toolbar and setting up recyclerview
     */

    private void init() {
        context = this;
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        recyclerPurchasedBooks = findViewById(R.id.recyclerMyBooks);
        LinearLayoutManager layoutManager = new LinearLayoutManager(context);
        recyclerPurchasedBooks.setLayoutManager(layoutManager);
        recyclerPurchasedBooks.setupHandlers();
        // Turns off change animations, so repeated updates to the same row, such as download
        // progress, redraw at once.
        recyclerPurchasedBooks.getItemAnimator().setChangeDuration(0L);
        // The extra defaults to false, so the share dialog appears only when the caller sets
        // isFromPurchase to true.
        if (getIntent().getBooleanExtra("isFromPurchase", false)) {
            showShareDialog();
        }
        // Starts empty; onResume fills it from the database before the version request builds its
        // id list.
        purchasedBooksList = new ArrayList<>();
    }

    /**
     * Shows a share dialog to the user once the purchase is made
     */

    private void showShareDialog() {
        Logger.getInstance().write(Logger.LogLevel.Info, "MyBooksActivity",
                "showShareDialog", "Showing share dialog");
        final Dialog dialogShare = new Dialog(context);
        dialogShare.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialogShare.setContentView(R.layout.share_dialog);
        TextView shareText = dialogShare.findViewById(R.id.txtShare);
        // The IS_READ build flag swaps in different share text; otherwise the layout's own text
        // stays.
        if (BuildConfig.IS_READ)
            shareText.setText(getString(R.string.share_text_self_help_read));
        Button shareButton = dialogShare.findViewById(R.id.btnShare);
        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialogShare.dismiss();
                Intent share = new Intent(Intent.ACTION_SEND);
                share.setType("text/plain");
                share.putExtra(Intent.EXTRA_TEXT, getString(R.string.dashboard_activity_app_link));
                // Checks that some app can handle ACTION_SEND before opening the chooser; when
                // none can, the user gets a toast instead.
                if (share.resolveActivity(context.getPackageManager()) != null)
                    startActivity(Intent.createChooser(share, getString(R.string.dashboard_activity_share)));
                else {
                    ToastUtils.showToastCenter(context, getString(R.string.handle_no_application));
                }
            }
        });
        dialogShare.show();
        // Tapping outside the dialog also closes it, in addition to the share button.
        dialogShare.setCanceledOnTouchOutside(true);
    }

    /**
     * Checks the server version with local version of the downloaded books
     */

    public void makeRequestForVersionsOfDownloadedBooks() {
        Response.Listener<JSONArray> successListener = new Response.Listener<JSONArray>() {
            @Override
            public void onResponse(final JSONArray response) {
                Logger.getInstance().write(Logger.LogLevel.Info, "MyBooksActivity",
                        "makeRequestForVersionsOfDownloadedBooks", "Success of makeRequestForVersionsOfDownloadedBooks");
                // Each element is expected to be an object with id, version and affiliate fields;
                // elements that are not objects are skipped.
                for (int i = 0; i < response.length(); i++) {
                    JSONObject jsonObject = response.optJSONObject(i);
                    if (jsonObject != null) {
                        // optLong and optInt give 0 when a field is missing, so a reply without an
                        // id matches no listed book in updateBookVersion.
                        Long serverId = jsonObject.optLong("id");
                        Integer version = jsonObject.optInt("version");
                        updateBookVersion(serverId, version);
                        // optString gives an empty string for a missing field;
                        // checkAndUpdateAffiliatedDetails turns empty values into the string
                        // "null".
                        String affiliatedLink = jsonObject.optString("affiliatedLink");
                        String affiliateText = jsonObject.optString("affiliateText");
                        String affiliateIconPath = jsonObject.optString("affiliateIconPath");
                        checkAndUpdateAffiliatedDetails(serverId, affiliatedLink, affiliateText, affiliateIconPath);
                    }
                }
                // Runs after every book's affiliate data is written, so icon paths cleared in this
                // loop are downloaded in the same pass.
                checkForLocalIconUrls();
                // Reloads from the database so the list shows the versions and affiliate data just
                // stored.
                populateListOfPurchasedBooks();
            }
        };
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(final VolleyError error) {
                // Both branches log the same message and stack trace; the error is then handed to
                // VolleyErrorHandler with this context.
                if (error.getMessage() != null)
                    Logger.getInstance().write(Logger.LogLevel.Error, "MyBooksActivity",
                            "makeRequestForVersionsOfDownloadedBooks", "error Response" + error.getMessage(),
                            error.getStackTrace());
                else
                    Logger.getInstance().write(Logger.LogLevel.Error, "MyBooksActivity",
                            "makeRequestForVersionsOfDownloadedBooks", "error Response" + error.getMessage(),
                            error.getStackTrace());
                VolleyErrorHandler.getVolleyErrorType(error, context);
            }
        };
        // Joins the server ids with commas. For example, ids 12, 40 and 7 give "12,40,7" once the
        // trailing comma is cut.
        String IdStringList = "";
        for (PurchasedBookObject bookObject : purchasedBooksList) {
            IdStringList += bookObject.getServerId() + ",";
        }
        // The trailing comma is cut only for a non-empty list; an empty list leaves the string
        // empty, so the request goes to the bare endpoint path.
        if (!purchasedBooksList.isEmpty()) {
            IdStringList = IdStringList.substring(0, IdStringList.length() - 1);
        }
        Logger.getInstance().write(Logger.LogLevel.Info, "MyBooksActivity",
                "makeRequestForVersionsOfDownloadedBooks", "Getting updates or versions of my books");
        // Runs without authorization; the listeners above handle the reply asynchronously.
        VolleyGet.getInstance().makeJsonArrayRequestUnauthorized(Request.Method.GET,
                APIConstants.GET_VERSIONS_FOR_BOOKS + IdStringList,
                null, successListener, errorListener);
    }

    /**
     * If there is an affiliated url then it checks for the local icon url in database. If not found
     * then download it from the server.
     */
    private void checkForLocalIconUrls() {
        // Goes through each distinct stored icon server url, so an icon shared by several books is
        // looked up and downloaded only once.
        ArrayList<String> distinctServerUrls = PurchasedBooksDataManager.getInstance().getDistinctServerUrls(context);
        for (String url : distinctServerUrls) {
            String localIconUrl = PurchasedBooksDataManager.getInstance()
                    .getAffiliatedIconLocalUrlByServerUrl(context, url);
            // A missing path, an empty one or the literal string "null" all mean no local copy, so
            // the icon is downloaded on the thread pool.
            if (localIconUrl == null || localIconUrl.equalsIgnoreCase("null") || localIconUrl.isEmpty()) {
                new AffiliatedIconDownloadTask(context).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
            } else {
                // A local copy already exists for this server url, so it is written back against
                // that url. This lets rows whose path was cleared in CompareAndUpdateDetailsInDB
                // pick up the existing file.
                PurchasedBooksDataManager.getInstance().updateAffiliatedIconLocalUrls(context, url, localIconUrl);
                // Reloads the whole list once for each url found here.
                refreshIconOnUI(url, localIconUrl);
            }
        }
    }

    /**
     * Reloads the list from the database so the affiliated icons are shown again
     *
     * @param serverUrl server url for the icon
     * @param localUrl  local saved path url
     */

    private void refreshIconOnUI(String serverUrl, String localUrl) {
        // Both parameters go unused; the full list is re-read from the database instead.
        // purchasedBooksAdapter must already exist, which onResume makes sure of by populating
        // before the request is made.
        purchasedBooksList = PurchasedBooksDataManager.getInstance().getAllBooksWithChapter(context);
        purchasedBooksAdapter.updateList(purchasedBooksList);
    }

    /**
     * Normalizes the affiliate urls from the server and compares them with the local ones
     *
     * @param bookServerId        Server id of the book
     * @param affiliatedLink      affiliated link
     * @param affiliateText       aff text
     * @param affiliateIconServer aff icon
     */

    private void checkAndUpdateAffiliatedDetails(Long bookServerId, String affiliatedLink,
                                                 String affiliateText, String affiliateIconServer) {
        if (affiliateIconServer == null || affiliateIconServer.equalsIgnoreCase("null") || affiliateIconServer.isEmpty()) {
            affiliateIconServer = "null";
        } else if (!affiliateIconServer.startsWith("https://") && !affiliateIconServer.startsWith("http://")) {
            affiliateIconServer = "http://" + affiliateIconServer;
        }
        if (affiliatedLink == null || affiliatedLink.equalsIgnoreCase("null") || affiliatedLink.isEmpty()) {
            affiliatedLink = "null";
        } else if (!affiliatedLink.startsWith("https://") && !affiliatedLink.startsWith("http://")) {
            affiliatedLink = "http://" + affiliatedLink;
        }
        // The normalized values go into the comparison. Normalizing first means a stored "null"
        // equals a normalized empty field.
        CompareAndUpdateDetailsInDB(bookServerId, affiliatedLink, affiliateText, affiliateIconServer);
    }

    /**
     * Compares the affiliate details from the server with the local ones and updates the database
     *
     * @param bookServerId        Server id of the book
     * @param affiliatedLink      affiliated link
     * @param affiliateText       aff text
     * @param affiliateIconServer aff icon
     */

    private void CompareAndUpdateDetailsInDB(Long bookServerId, String affiliatedLink,
                                             String affiliateText, String affiliateIconServer) {
        // Reads the icon server url stored for this book, then the local path stored for that url.
        // Both are read before any update, so the old path is still known once the row changes.
        String iconUrlInDB = PurchasedBooksDataManager.getInstance()
                .getAffiliatedIconServerUrlById(context, bookServerId);
        String localUrl = PurchasedBooksDataManager.getInstance()
                .getAffiliatedIconLocalUrlByServerUrl(context, iconUrlInDB);
        // The comparison ignores case. When the icon url has changed, the new details are saved
        // with an empty local path, which checkForLocalIconUrls then treats as needing a download.
        // The old file is deleted only if nothing refers to it any more.
        if (!affiliateIconServer.equalsIgnoreCase(iconUrlInDB)) {
            PurchasedBooksDataManager.getInstance()
                    .updateAffiliatedDetails(context, bookServerId, affiliatedLink,
                            affiliateText, affiliateIconServer, "");
            checkAffiliatedIconLocalUrlForDeletion(localUrl);
        } else {
            String localFile = "file://" + localUrl;
            // When the icon url is unchanged, the file on disk decides the outcome. If the file is
            // gone, the local path is cleared so the icon is downloaded again. If it exists, the
            // overload without a path updates only the link and text.
            File file = new File(localUrl);
            if (!file.exists()) {
                PurchasedBooksDataManager.getInstance()
                        .updateAffiliatedDetails(context, bookServerId, affiliatedLink,
                                affiliateText, affiliateIconServer, "");
            } else {
                PurchasedBooksDataManager.getInstance()
                        .updateAffiliatedDetails(context, bookServerId, affiliatedLink,
                                affiliateText);
            }
        }
    }

    /**
     * Checks if a local url is not required anymore then removes the file.
     *
     * @param localUrl local path url
     */

    private void checkAffiliatedIconLocalUrlForDeletion(String localUrl) {
        // Ignores a null, empty or "null" path, since there is no file to remove.
        if (localUrl != null && !localUrl.equalsIgnoreCase("null") && !localUrl.isEmpty()) {
            // Asks the database whether any row still points at this path, so a file shared by
            // other books is kept.
            if (!PurchasedBooksDataManager.getInstance().checkIfAffiliatedIconLocalUrlExists(context, localUrl)) {
                FileHandler.getInstance().deleteFile(localUrl);
            }
        }
    }

    /**
     * Updates the version of the book
     *
     * @param serverId server id of the book
     * @param version  new version number
     */

    private void updateBookVersion(long serverId, Integer version) {
        Logger.getInstance().write(Logger.LogLevel.Info, "MyBooksActivity",
                "updateBookVersion", "Updating versions of my books");
        // Linear scan that stops at the first book whose server id matches.
        for (PurchasedBookObject purchasedBook : purchasedBooksList) {
            if (purchasedBook.getServerId() == serverId) {
                purchasedBook.setServerVersion(version);
                // Writes to the database only when the local version is non-zero and older. For
                // example, local 2 and server 3 stores 3; local 0 or local 3 against server 3
                // stores nothing. The in-memory change is dropped when the success handler reloads
                // the list afterwards.
                if (purchasedBook.getVersion() != 0 &&
                        purchasedBook.getVersion() < purchasedBook.getServerVersion()) {
                    PurchasedBooksDataManager.getInstance().updateBookServerVersion
                            (context, purchasedBook.getServerId(), purchasedBook.getServerVersion());
                }
                break;
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Must come before the request: the request reads purchasedBooksList for its ids, and
        // later callbacks need purchasedBooksAdapter to exist.
        populateListOfPurchasedBooks();
        makeRequestForVersionsOfDownloadedBooks();
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        Logger.getInstance().write(Logger.LogLevel.Info,
                "MyBooksActivity", "onPostResume", "Setting bottom audio fragment");
        cardAudioFrag = findViewById(R.id.fragAudio);
        // While playback runs, the card is cleared and gets a fresh AudioFrag each time; onPause
        // removes that fragment, so fragments do not pile up across resumes. Tapping the card
        // opens the full player.
        if (MediaPlaybackService.running) {
            if (cardAudioFrag.getVisibility() != View.GONE)
                cardAudioFrag.removeAllViews();
            cardAudioFrag.setVisibility(View.VISIBLE);
            cardAudioFrag.removeAllViews();
            getSupportFragmentManager().beginTransaction().add(R.id.fragAudio, audioFrag = new AudioFrag()).commit();
            findViewById(R.id.fragAudio).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startActivity(new Intent(context, PlayerActivity.class));
                }
            });
        } else {
            // No playback, so the player card is hidden completely.
            findViewById(R.id.fragAudio).setVisibility(View.GONE);
        }
    }

    /**
     * Populates list from the database
     */

    private void populateListOfPurchasedBooks() {
        Logger.getInstance().write(Logger.LogLevel.Info,
                "MyBooksActivity", "populateListOfPurchasedBooks",
                "Getting list of my books from database");
        // Every reload builds a new adapter on the full list. A reload while a search is showing
        // therefore replaces the filtered results with all books.
        purchasedBooksList = PurchasedBooksDataManager.getInstance().getAllBooksWithChapter(context);
        recyclerPurchasedBooks.setVisibility(View.VISIBLE);
        purchasedBooksAdapter = new MyBooksAdapter(context, purchasedBooksList, recyclerPurchasedBooks);
        recyclerPurchasedBooks.setAdapter(purchasedBooksAdapter);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_my_books, menu);

        menuItem = menu.findItem(R.id.myBooksSearch);
        searchView = (SearchView) menuItem.getActionView();
        // Makes the list visible even before any data has loaded.
        recyclerPurchasedBooks.setVisibility(View.VISIBLE);

        try {
            searchView.setIconifiedByDefault(true);

            searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextSubmit(String query) {
                    // Does nothing until the list has been populated at least once.
                    if (purchasedBooksAdapter != null) {
                        ArrayList<PurchasedBookObject> filteredListBook = new
                                ArrayList<>();
                        // Filters the full list, not the previous results, with case-insensitive
                        // substring matches on author, ISBN and title. For example, "tol" matches
                        // the author "Leo Tolstoy".
                        for (PurchasedBookObject purchasedBook : purchasedBooksList) {
                            if (purchasedBook.getAuthorName().toLowerCase().contains(query.toLowerCase()) ||
                                    purchasedBook.getIsbn().toLowerCase().contains(query.toLowerCase()) ||
                                    purchasedBook.getBookName().toLowerCase().contains(query.toLowerCase())) {
                                filteredListBook.add(purchasedBook);
                            }
                        }
                        // Swaps the empty-state text to the no-results message while a filter is
                        // shown; setDefaultList switches it back.
                        recyclerPurchasedBooks.setEmptyLayoutData
                                (getString(R.string.search_no_books), null, null);
                        recyclerPurchasedBooks.setupHandlers();
                        purchasedBooksAdapter = new MyBooksAdapter(context,
                                filteredListBook, recyclerPurchasedBooks);
                        recyclerPurchasedBooks.setAdapter(purchasedBooksAdapter);
                    }
                    // Returning false leaves SearchView's default submit handling in place.
                    return false;
                }

                @Override
                public boolean onQueryTextChange(String newText) {
                    // Clearing the query restores the full list with its usual empty-state text.
                    if (TextUtils.isEmpty(newText)) {
                        setDefaultList();
                    } else {
                        ArrayList<PurchasedBookObject> filteredList = new ArrayList<>();
                        // Filters again on every keystroke, using the same three-field matching as
                        // submit.
                        for (PurchasedBookObject purchasedBook : purchasedBooksList) {
                            if (purchasedBook.getAuthorName().toLowerCase().contains(newText.toString().toLowerCase()) ||
                                    purchasedBook.getIsbn().toLowerCase().contains(newText.toString().toLowerCase()) ||
                                    purchasedBook.getBookName().toLowerCase().contains(newText.toString().toLowerCase())) {
                                filteredList.add(purchasedBook);
                            }
                        }
                        recyclerPurchasedBooks.setEmptyLayoutData(
                                getString(R.string.search_no_books), null, null);
                        recyclerPurchasedBooks.setupHandlers();
                        purchasedBooksAdapter = new MyBooksAdapter(context, filteredList,
                                recyclerPurchasedBooks);
                        recyclerPurchasedBooks.setAdapter(purchasedBooksAdapter);
                    }
                    return true;
                }
            });

            // The close button restores the full list before collapsing the search item.
            searchView.findViewById(R.id.search_close_btn).
                    setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            setDefaultList();
                            menuItem.collapseActionView();
                        }
                    });
        } catch (Exception e) {
            e.printStackTrace();
            Logger.getInstance().write(Logger.LogLevel.Critical, "MyBooksActivity", "onCreateOptionsMenu",
                    e.getMessage(), e.getStackTrace());
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // The extra defaults to true, so the dashboard is launched only when a caller
                // passes false and the device is online. The activity finishes in every case.
                if (!getIntent().getBooleanExtra("isFromDashboard", true)) {
                    if (DeviceUtils.isOnline(context)) {
                        Intent intent = new Intent(this, DashboardActivity.class);
                        // CLEAR_TOP with NEW_TASK brings an existing dashboard to the front and
                        // clears the activities above it, instead of stacking a new copy.
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                    }
                }
                finish();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Resets the list to original state
     */

    private void setDefaultList() {
        recyclerPurchasedBooks.setEmptyLayoutData(getString(R.string.my_books_empty_title_books),
                getString(R.string.my_books_empty_desc_books), null);
        recyclerPurchasedBooks.setupHandlers();
        recyclerPurchasedBooks.setVisibility(View.VISIBLE);
        purchasedBooksAdapter = new MyBooksAdapter(context,
                purchasedBooksList, recyclerPurchasedBooks);
        recyclerPurchasedBooks.setAdapter(purchasedBooksAdapter);
    }

    @Override
    public void onBackPressed() {
        try {
            // An expanded search takes the first back press: it restores the full list, drops
            // focus and collapses the item, without leaving the screen.
            if (!searchView.isIconified()) {
                setDefaultList();
                searchView.clearFocus();
                menuItem.collapseActionView();
            } else {
                if (!getIntent().getBooleanExtra("isFromDashboard", true)) {
                    if (DeviceUtils.isOnline(context)) {
                        Intent intent = new Intent(this, DashboardActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                    }
                }
                finish();
            }
        } catch (Exception e) {
            e.printStackTrace();
            Logger.getInstance().write(Logger.LogLevel.Critical, "MyBooksActivity", "onBackPressed",
                    e.getMessage(), e.getStackTrace());
            if (!getIntent().getBooleanExtra("isFromDashboard", true)) {
                if (DeviceUtils.isOnline(context)) {
                    Intent intent = new Intent(this, DashboardActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                }
            }
            finish();
        }
    }

    /**
     * Registers the receivers for download and affiliated icon events
     */

    @Override
    protected void onStart() {
        super.onStart();
        Logger.getInstance().write(Logger.LogLevel.Info,
                "MyBooksActivity", "onStart", "Registering broadcast receiver");
        // All four receivers are registered as not exported, so only broadcasts from within the
        // app reach them.
        IntentFilter intentFilter = new IntentFilter("com.dortavik.app.DOWNLOAD_START");
        downloadStartReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                ToastUtils.showToastCenter(context, context.getString(R.string.download_start));
                populateListOfPurchasedBooks();
            }
        };
        ContextCompat.registerReceiver(this, downloadStartReceiver, intentFilter,
                ContextCompat.RECEIVER_NOT_EXPORTED);

        // register receiver for Download
        IntentFilter completeIntentFilter = new IntentFilter
                ("com.dortavik.app.DOWNLOAD");
        broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Logger.getInstance().write(Logger.LogLevel.Info,
                        "MyBooksActivity", "onReceive", "Receiving broadcast receiver");
                // A requestId of -1, which is also the value when the extra is missing, counts as
                // a failed download. Any other id shows the download or update toast, depending on
                // isForUpdate.
                if ((intent.getLongExtra("requestId", -1L)) != -1L) {
                    if (!(Boolean.valueOf(intent.getBooleanExtra("isForUpdate", false)))) {
                        ToastUtils.showToastCenter(context,
                                getString(R.string.purchased_activity_book_download));
                    } else {
                        ToastUtils.showToastCenter(context,
                                getString(R.string.purchased_activity_book_update));
                    }
                } else {
                    ToastUtils.showToastCenter(context,
                            getString(R.string.purchasedBook_download_fail));
                }
                // Reloads on success and on failure alike, so the row shows its new state either
                // way.
                populateListOfPurchasedBooks();
            }
        };
        ContextCompat.registerReceiver(this, broadcastReceiver, completeIntentFilter,
                ContextCompat.RECEIVER_NOT_EXPORTED);

        IntentFilter downloadProgressIntentFilter = new IntentFilter("com.dortavik.app.DOWNLOAD_PROGRESS");
        downloadProgressReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Logger.getInstance().write(Logger.LogLevel.Info, "MyBooksActivity",
                        "Download Progress onReceive", "Receiving broadcast receiver for downlaod progress update");
                // Uses the current adapter to refresh progress without rebuilding the list.
                purchasedBooksAdapter.updateDownloadProgress();
            }
        };
        ContextCompat.registerReceiver(this, downloadProgressReceiver, downloadProgressIntentFilter,
                ContextCompat.RECEIVER_NOT_EXPORTED);

        IntentFilter affiliatedDownloadIntentFilter = new IntentFilter("com.dortavik.app.AFFILIATED_DOWNLOAD");
        affiliatedDownloadReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Logger.getInstance().write(Logger.LogLevel.Info, "MyBooksActivity",
                        "Download Progress onReceive", "Receiving broadcast receiver for Affiliated Download");
                // Reads the icon's server url and saved path from the broadcast and stores the
                // path. It then does the same database update and reload as checkForLocalIconUrls
                // does for an icon already on disk.
                String serverUrl = intent.getExtras().getString("serverUrl");
                String localUrl = intent.getExtras().getString("localUrl");
                PurchasedBooksDataManager.getInstance().updateAffiliatedIconLocalUrls(context, serverUrl, localUrl);
                refreshIconOnUI(serverUrl, localUrl);
            }
        };
        ContextCompat.registerReceiver(this, affiliatedDownloadReceiver, affiliatedDownloadIntentFilter,
                ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    @Override
    protected void onStop() {
        // Each receiver is unregistered and nulled, matching its registration in onStart. The null
        // checks keep a second onStop from unregistering twice.
        if (downloadStartReceiver != null) {
            Logger.getInstance().write(Logger.LogLevel.Info,
                    "MyBooksActivity", "onStop", "Unregister broadcast receiver");
            unregisterReceiver(downloadStartReceiver);
            downloadStartReceiver = null;
        }
        if (broadcastReceiver != null) {
            Logger.getInstance().write(Logger.LogLevel.Info,
                    "MyBooksActivity", "onStop", "Unregister broadcast receiver");
            unregisterReceiver(broadcastReceiver);
            broadcastReceiver = null;
        }
        if (downloadProgressReceiver != null) {
            Logger.getInstance().write(Logger.LogLevel.Info,
                    "MyBooksActivity", "onStop", "Unregister broadcast receiver for download progress");
            unregisterReceiver(downloadProgressReceiver);
            downloadProgressReceiver = null;
        }
        if (affiliatedDownloadReceiver != null) {
            Logger.getInstance().write(Logger.LogLevel.Info,
                    "MyBooksActivity", "onStop", "Unregister broadcast receiver for download progress");
            unregisterReceiver(affiliatedDownloadReceiver);
            affiliatedDownloadReceiver = null;
        }
        // super.onStop runs only after all receivers have been removed.
        super.onStop();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Undoes what onPostResume did: it stops the fragment's broadcasts, removes the fragment
        // and hides the card, so the next resume starts from an empty card.
        if (audioFrag != null) {
            audioFrag.unregisterBroadcast();
            getSupportFragmentManager().beginTransaction().remove(audioFrag).commit();
            audioFrag = null;
            if (cardAudioFrag.getVisibility() != View.GONE) {
                Logger.getInstance().write(Logger.LogLevel.Info,
                        "MyBooksActivity", "onPause", "Removing audio fragment");
                cardAudioFrag.removeAllViews();
                cardAudioFrag.setVisibility(View.GONE);
            }
        }
    }
}
