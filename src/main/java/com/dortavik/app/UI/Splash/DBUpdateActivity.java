package com.dortavik.app.UI.Splash;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.NoConnectionError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.dortavik.app.Business.ServerConnector.VolleyErrorHandler;
import com.dortavik.app.Business.ServerConnector.VolleyGet;
import com.dortavik.app.Model.CustomObjects.ChapterObject;
import com.dortavik.app.Model.CustomObjects.PurchasedBookObject;
import com.dortavik.app.Model.DatabaseAccess.ChaptersDataManager;
import com.dortavik.app.Model.DatabaseAccess.PurchasedBooksDataManager;
import com.dortavik.app.Model.SharedPreferenceAccess.SharedPreferenceManager;
import com.dortavik.app.R;
import com.dortavik.app.Model.Constants.APIConstants;
import com.calbetra.logger.Business.Logger;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * First-run database update. It resets chapter versions and orders for non-updated books, then
 * asks the server for versions of updated books. It continues to LauncherActivity only on success;
 * on a network failure it shows Retry.
 */
public class DBUpdateActivity extends AppCompatActivity {
    private Context context;
    private Button btnRetry;
    private ProgressBar progressBar;
    private TextView txtMessage;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.db_update_activity);
        this.context = this;
        progressBar = findViewById(R.id.progressBar);
        txtMessage = findViewById(R.id.txtMsg);
        btnRetry = findViewById(R.id.btnRetry);

       /*
       If Retry Button is pressed download update again
        */

        btnRetry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Retry re-reads the updated-book list from the database. It does not repeat the
                // non-updated reset.
                btnRetry.setVisibility(View.GONE);
                progressBar.setVisibility(View.VISIBLE);
                txtMessage.setText(context.getString(R.string.update_message));
                ArrayList<PurchasedBookObject> updatedBookIDList = PurchasedBooksDataManager.getInstance().getAllUpdatedBookIDs(context);
                makeRequestForVersionsOfDownloadedBooks(updatedBookIDList);
            }
        });
        /*
        Get list of all non updated books
        if list is not empty then set the version of their chapters to zero and their order to their position in the list
         */
        ArrayList<PurchasedBookObject> nonUpdatedBookIDList = PurchasedBooksDataManager.getInstance().getAllNonUpdatedBookIDs(context);
        if (nonUpdatedBookIDList.size() > 0) {

            for (PurchasedBookObject bookObj : nonUpdatedBookIDList) {
                for (int i = 0; i < bookObj.getChapterList().size(); i++) {
                    ChapterObject chapObject = bookObj.getChapterList().get(i);
                    // Version is set to 0 and order is one-based from list position: index 0 gets
                    // order 1.
                    ChaptersDataManager.getInstance().updateChapterVersionAndOrderByServerId(context, chapObject.getServerId(),0, i + 1);
                }
            }

        }

        /*
        Get list of all updated books
        if list is not empty then make request for versions from the server, otherwise exit
         */

        ArrayList<PurchasedBookObject> updatedBookIDList = PurchasedBooksDataManager.getInstance().getAllUpdatedBookIDs(context);
        if (updatedBookIDList.size() > 0) {
            makeRequestForVersionsOfDownloadedBooks(updatedBookIDList);

        } else {
            exitSuccessful();
        }
    }

    /*
    Set the first run flag of application to false means all updates and inserting has been done and exit only when it is successful
     */
    private void exitSuccessful() {
        // This is reached only after a server response is handled, or when there are no updated
        // books. The error path leaves the flag set, so the update runs again next launch.
        SharedPreferenceManager.getInstance().setDB4FirstRun(context, false);
        Intent goingIntent = new Intent(context, LauncherActivity.class);
        startActivity(goingIntent);
        finish();
    }

    /*
    Making request for versions of all downloaded books
    Making Comma separated list of downloaded books ids and make server request, then update the book and chapter
    versions from the server response in local database
     */

    public void makeRequestForVersionsOfDownloadedBooks(ArrayList<PurchasedBookObject> updatedBookIDList) {
        Response.Listener<JSONArray> responseListener = new Response.Listener<JSONArray>() {
            @Override
            public void onResponse(JSONArray response) {
                Logger.getInstance().write(Logger.LogLevel.Info, "DBUpdateActivity", "makeRequestForVersionsOfDownloadedBooks", "Success of makeRequestForVersionsOfDownloadedBooks");
                for (int i = 0; i < response.length(); i++) {
                    JSONObject obj = response.optJSONObject(i);
                    if (obj != null) {
                        // optLong and optInt give 0 when a key is missing, so a malformed entry
                        // reads as book 0, version 0.
                        Long bookId = obj.optLong("bookId");
                        Integer bookVersion = obj.optInt("bookVersion");
                        //if current version in app not equal to version in server then update book Object
                        if (bookVersion != PurchasedBooksDataManager.getInstance().getVersionForBook(context, bookId)) {
                            PurchasedBookObject purchasedBookObject = PurchasedBooksDataManager.getInstance().getBookWithChaptersById(context, bookId);
                            /*setting local chapter version 0 to make it
                            goes in not updated case
                             */
                            for (int j = 0; j < purchasedBookObject.getChapterList().size(); j++) {
                                ChapterObject chapObject = purchasedBookObject.getChapterList().get(j);
                                // Order here comes from the local chapter list position, not from
                                // the server.
                                ChaptersDataManager.getInstance().updateChapterVersionAndOrderByServerId(context, chapObject.getServerId(), 0, j + 1);
                            }
                        } else {
                            //updating version and order of chapters
                            JSONArray chapterObj = obj.optJSONArray("chapterList");
                            if (chapterObj != null) {
                                boolean flag4BookUpdated = false;
                                /*
                                updating version of chapters
                                 the flag is set by any chapter with a nonzero version; then the book version is decreased by one.
                                 */
                                for (int j = 0; j < chapterObj.length(); j++) {
                                    JSONObject chapterJSONObject = chapterObj.optJSONObject(j);
                                    Long chapterId = chapterJSONObject.optLong("chapterId");
                                    Integer chapterOrder = chapterJSONObject.optInt("chapterOrder");
                                    Integer chapterVersion = chapterJSONObject.optInt("chapterVersion");
                                    flag4BookUpdated = flag4BookUpdated || chapterVersion != 0;
                                    // Order is taken from the server, but the version written is
                                    // always 0; chapterVersion only feeds the flag.
                                    ChaptersDataManager.getInstance().updateChapterVersionAndOrderByServerId(context, chapterId, 0, chapterOrder);

                                }
                                if (flag4BookUpdated) {
                                    // Lowers the stored book version by one, for example 7 becomes
                                    // 6.
                                    PurchasedBooksDataManager.getInstance().updateBookVersion(context, bookId, PurchasedBooksDataManager.getInstance().getVersionForBook(context, bookId) - 1);
                                }
                            }
                        }

                    }
                }
                // Runs after every array element is handled, including when the array is empty.
                exitSuccessful();
            }
        };
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (error.getMessage() != null) {
                    Logger.getInstance().write(Logger.LogLevel.Error, "DBUpdateActivity", "makeRequestForVersionsOfDownloadedBooks", "error Response" + error.getMessage(), error.getStackTrace());
                } else {
                    Logger.getInstance().write(Logger.LogLevel.Error, "DBUpdateActivity", "makeRequestForVersionsOfDownloadedBooks", "error Response" + error.getMessage(), error.getStackTrace());
                }
                progressBar.setVisibility(View.GONE);
                btnRetry.setVisibility(View.VISIBLE);
                // Timeouts and lost connections get a connection message. Every other error gets a
                // server message and is also passed to VolleyErrorHandler.
                if (error instanceof TimeoutError || error instanceof NoConnectionError) {
                    txtMessage.setText(context.getString(R.string.update_connection_fail));
                } else {
                    txtMessage.setText(context.getString(R.string.update_server_fail));
                    VolleyErrorHandler.getVolleyErrorType(error, context);
                }

            }
        };
        // Builds ids such as "12,15,20,", then strips the trailing comma.
        String bookIDsSTRList = "";
        for (PurchasedBookObject bookObject : updatedBookIDList) {
            bookIDsSTRList = bookIDsSTRList + bookObject.getServerId() + ",";
        }
        // The guard matters because substring on an empty string with length - 1 would throw.
        if (!updatedBookIDList.isEmpty()) {
            bookIDsSTRList = bookIDsSTRList.substring(0, bookIDsSTRList.length() - 1);
        }
        Logger.getInstance().write(Logger.LogLevel.Info, "DBUpdateActivity", "makeRequestForVersionsOfDownloadedBooks", "Getting updates or versions of my books");
        // With an empty list, IdList is sent empty.
        VolleyGet.getInstance().makeJsonArrayRequestUnauthorized(Request.Method.GET, APIConstants.GET_VERSIONS_FOR_BOOKS_AND_CHAPTERS + bookIDsSTRList, null, responseListener, errorListener);
    }
}
