/*
 * Shows one page of the chapter reader inside the activity's ViewPager: the chapter name and
 * summary at the user's stored text size. The chapter comes from the "Object" and "Position"
 * arguments and is reloaded from the local database by server id. A blank summary is fetched from
 * the server and written back. In free builds, each page whose 1-based number is a multiple of
 * SHOW_ADD_AFTER_CHAPTER hides its content behind a progress bar and reveals it after an
 * interstitial ad once visible. Fetch failures are passed to ReadBookActivity.handleError, now and
 * whenever the page's visibility hint changes.
 */
package com.dortavik.app.UI.ReadBook;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.dortavik.app.BuildConfig;
import com.dortavik.app.Business.GoogleAds.InterstitialAdManager;
import com.dortavik.app.Business.ServerConnector.VolleyGet;
import com.dortavik.app.Model.Constants.AppConfig;
import com.dortavik.app.Model.Constants.GeneralConstants;
import com.dortavik.app.Model.CustomObjects.ChapterObject;
import com.dortavik.app.Model.DatabaseAccess.ChaptersDataManager;
import com.dortavik.app.Model.SharedPreferenceAccess.SharedPreferenceManager;
import com.dortavik.app.R;
import com.dortavik.app.Model.Constants.APIConstants;
import com.calbetra.logger.Business.Logger;

import org.json.JSONObject;

public class BookFragment extends Fragment {

    private Context context;
    private ChapterObject chapterObject;
    private TextView txtChapterDesc, txtChapterName;
    private View rootView;
    private int position;
    private LinearLayout llytParent;
    /**
     * Set when the fetch fails or returns a blank summary. setUserVisibleHint then re-reports the
     * error on every hint change.
     */
    private boolean isError = false;
    private ProgressBar progressReadChapter;
    /**
     * Written in setUserVisibleHint, which the pager can call before onCreateView. onCreateView
     * reads it to decide whether a gated page should start its ad straight away.
     */
    private boolean isVisibleToUser = false;
    private ViewPager pagerSummary;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.book_fragment, container, false);
        context = getActivity();

        // Required for onCreateOptionsMenu to be called for this fragment.
        setHasOptionsMenu(true);

        chapterObject = new ChapterObject();
        Bundle bundle = getArguments();
        chapterObject = (ChapterObject) bundle.getSerializable("Object");
        // Defaults to -1 when "Position" is missing.
        position = bundle.getInt("Position", -1);

        txtChapterName = rootView.findViewById(R.id.txtReadChapterName);
        txtChapterDesc = rootView.findViewById(R.id.txtReadChapterDesc);
        pagerSummary = getActivity().findViewById(R.id.view_pager);
        llytParent = rootView.findViewById(R.id.llytReadChapterParent);
        progressReadChapter = rootView.findViewById(R.id.progressReadChapter);

        txtChapterName.setTextSize(SharedPreferenceManager.getInstance().getTextSize(context) + AppConfig.TITLE_DEFAULT);
        txtChapterDesc.setTextSize(SharedPreferenceManager.getInstance().getTextSize(context) + AppConfig.DESC_DEFAULT);

        // The argument object is used only for its server id; the database row replaces it.
        chapterObject = ChaptersDataManager.getInstance().getChapterByServerId(context,chapterObject.getServerId());
        // A summary that is blank after trimming, or the literal text "null", counts as missing
        // and is fetched. In that branch name and summary stay unset until the response arrives,
        // and the content and progress visibility are not changed here.
        if (TextUtils.isEmpty(chapterObject.getSummary().trim()) || chapterObject.getSummary().equalsIgnoreCase(null) || chapterObject.getSummary().equalsIgnoreCase("null")) {
            getSummaryDetails(chapterObject.getServerId());
        } else {
            txtChapterName.setText(chapterObject.getChapterName());
            txtChapterDesc.setText(chapterObject.getSummary());
            // 1-based page number. If SHOW_ADD_AFTER_CHAPTER were 3, positions 2, 5 and 8 (pages
            // 3, 6 and 9) would be gated.
            int itemNumber = position + 1;
            if (BuildConfig.IS_FREE && itemNumber % GeneralConstants.SHOW_ADD_AFTER_CHAPTER == 0) {
                // Both branches hide the content behind the progress bar. Only a page already
                // visible starts the ad timers; a hidden one waits for setUserVisibleHint(true).
                if (!isVisibleToUser) {
                    llytParent.setVisibility(View.GONE);
                    progressReadChapter.setVisibility(View.VISIBLE);
                } else {
                    llytParent.setVisibility(View.GONE);
                    progressReadChapter.setVisibility(View.VISIBLE);
                    showDetailsWithAd();
                }
            } else {
                llytParent.setVisibility(View.VISIBLE);
                progressReadChapter.setVisibility(View.GONE);
            }
        }
        return rootView;
    }

    private void getSummaryDetails(long chapterId) {

        // optString and optLong return "" or 0 for missing keys instead of throwing. Missing text
        // therefore takes the blank-summary error path.
        Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {
            public void onResponse(JSONObject response) {
                Logger.getInstance().write(Logger.LogLevel.Info, "BookActivity", "getSummaryDetails", "Success");
                ChapterObject chapterObject = new ChapterObject();

                chapterObject.setChapterName(response.optString("title"));
                chapterObject.setSummary(response.optString("text"));
                chapterObject.setServerId(response.optLong("id"));
                chapterObject.setBookServerId(response.optLong("bookId"));

                if (TextUtils.isEmpty(chapterObject.getSummary().trim()) || chapterObject.getSummary().equalsIgnoreCase(null) || chapterObject.getSummary().equalsIgnoreCase("null")) {
                    isError = true;
                    // The response can arrive after the fragment is detached, so the activity is
                    // checked before casting.
                    if (getActivity() != null)
                        ((ReadBookActivity) getActivity()).handleError(position);
                } else {
                    // Stored locally so the next creation of this page reads the summary from the
                    // database and skips the request.
                    ChaptersDataManager.getInstance().updateSummaryDetails(context, chapterObject.getServerId(), chapterObject.getSummary());
                    txtChapterName.setText(chapterObject.getChapterName());
                    txtChapterDesc.setText(chapterObject.getSummary());
                }
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {
            public void onErrorResponse(VolleyError error) {
                Logger.getInstance().write(Logger.LogLevel.Info, "BookActivity", "getSummaryDetails", "Failure");
                isError = true;
                if (getActivity() != null)
                    ((ReadBookActivity) getActivity()).handleError(position);
                if (error.getMessage() != null) {
                    Logger.getInstance().write(Logger.LogLevel.Error, "BookFragment", "getSummaryDetails", "error Response" + error.getMessage(), error.getStackTrace());
                } else {
                    Logger.getInstance().write(Logger.LogLevel.Error, "BookFragment", "getSummaryDetails", "error Response" + error.getMessage(), error.getStackTrace());
                }
            }
        };
        Logger.getInstance().write(Logger.LogLevel.Info, "BookFragment", "getSummaryDetails", "Getting summary details");
        // The chapter id is appended to the summary endpoint, and the request is sent without
        // authorization.
        VolleyGet.getInstance().makeJsonObjectRequestUnauthorized(Request.Method.GET, APIConstants.GET_SUMMARY_BY_CHAPTER_ID + chapterId, null, responseListener, errorListener);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_read_book, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the text-size item is handled; everything still passes to super.
        if (item.getItemId() == R.id.textSize) {
            displayPopupWindow();
        }
        return super.onOptionsItemSelected(item);
    }

    public void displayPopupWindow() {
        Logger.getInstance().write(Logger.LogLevel.Info, "BookActivity", "displayPopupWindow", "To zoom in and zoom out text");
        View popupView = getActivity().getLayoutInflater().inflate(R.layout.read_book_text_size, null);
        SeekBar seekbar = popupView.findViewById(R.id.seekTextSize);
        // Progress ranges from 0 to SEEK_BAR_MAX_LENGTH and is an offset added to each default
        // size, in sp. For example, progress 4 gives a title of TITLE_DEFAULT + 4.
        seekbar.setMax(AppConfig.SEEK_BAR_MAX_LENGTH);
        seekbar.setProgress(SharedPreferenceManager.getInstance().getTextSize(context));
        seekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                txtChapterName.setTextSize(progress + AppConfig.TITLE_DEFAULT);
                txtChapterDesc.setTextSize(progress + AppConfig.DESC_DEFAULT);
                // Saved immediately, so other pages pick up the size in applyTextSize on resume or when
                // they become visible.
                SharedPreferenceManager.getInstance().setTextSize(context, progress);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        PopupWindow popupWindow = new PopupWindow(popupView, RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        popupWindow.setContentView(popupView);
        // Outside-touchable with a background drawable, so a tap outside the popup dismisses it.
        popupWindow.setOutsideTouchable(true);
        popupWindow.setFocusable(true);
        popupWindow.setBackgroundDrawable(ContextCompat.getDrawable(context, R.drawable.text_size_bg));
        // Shown centred horizontally at the top, offset 30 pixels down.
        popupWindow.showAtLocation(popupView, Gravity.CENTER_HORIZONTAL | Gravity.TOP, 0, 30);
    }

    @Override
    public void setUserVisibleHint(boolean visible) {
        super.setUserVisibleHint(visible);
        isVisibleToUser = visible;
        // The hint can arrive before the fragment is attached; all view work is skipped until
        // getActivity is non-null.
        if (getActivity() != null) {
           // Re-reads the stored size so a page scrolled into view picks up changes made on
           // another page.
           applyTextSize();
            if (isError) {
                // Posted: the pager calls this before onPageSelected records the turn's direction.
                final ReadBookActivity reader = (ReadBookActivity) getActivity();
                pagerSummary.post(new Runnable() {
                    @Override
                    public void run() {
                        reader.handleError(position);
                    }
                });
            }
            // Re-read from the arguments on each hint, independent of any earlier value.
            position = getArguments().getInt("Position", -1);
            // On becoming visible, showDetailsWithAd applies its own gating check. On leaving, a
            // gated page hides its content again, so the ad sequence repeats on the next visit.
            if (BuildConfig.IS_FREE) {
                if (visible)
                    showDetailsWithAd();
                else {
                    if ((position + 1) % GeneralConstants.SHOW_ADD_AFTER_CHAPTER == 0) {
                        llytParent.setVisibility(View.GONE);
                        progressReadChapter.setVisibility(View.VISIBLE);
                    }
                }
            }
        }

    }

    /**
     * Only gated pages act: the interstitial is requested after 500 ms and the content is revealed
     * after 1000 ms. Both Handlers use the calling thread's Looper, which here is the main thread.
     */
    private void showDetailsWithAd() {
        if ((position + 1) % GeneralConstants.SHOW_ADD_AFTER_CHAPTER == 0) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    InterstitialAdManager.getInstance().showInterstitialAd();
                }
            }, 500);

            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    llytParent.setVisibility(View.VISIBLE);
                    progressReadChapter.setVisibility(View.GONE);
                }
            }, 1000);

        }
    }

    private void applyTextSize() {
        // Uses getActivity at call time rather than the field, since setUserVisibleHint can call
        // this too.
        Context context = getActivity();
        txtChapterName.setTextSize(SharedPreferenceManager.getInstance().getTextSize(context) + AppConfig.TITLE_DEFAULT);
        txtChapterDesc.setTextSize(SharedPreferenceManager.getInstance().getTextSize(context) + AppConfig.DESC_DEFAULT);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reapplies the stored size so changes made while this page was paused are shown.
        applyTextSize();
    }
}
