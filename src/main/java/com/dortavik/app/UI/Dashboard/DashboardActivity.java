/*
 * Runs the dashboard screen. It shows short previews of popular and new books, a paged grid used
 * for the "more" lists, categories, search and (in category builds) the whole catalogue, and a
 * navigation drawer with language choice, rating, sharing, feedback and issue reporting. Volley
 * requests feed parseListOfBooks, whose result goes into either DashboardBooksAdapter (previews)
 * or AllBooksAdapter (grid). The fields page, visibleList, textSearch and allBooksAdapter tie each
 * paged request to onLoadMore, so every path that switches lists resets page to 0 and builds a
 * fresh adapter before fetching. A request that fails for lack of a connection registers a
 * connectivity receiver that reloads through updateLists once the device is online, and the
 * lifecycle hooks attach a mini-player fragment while playback runs.
 */
package com.dortavik.app.UI.Dashboard;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.NoConnectionError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.dortavik.app.BuildConfig;
import com.dortavik.app.Business.ApplicationController;
import com.dortavik.app.Business.GoogleAds.InterstitialAdManager;
import com.dortavik.app.Business.ServerConnector.VolleyErrorHandler;
import com.dortavik.app.Business.ServerConnector.VolleyGet;
import com.dortavik.app.Business.Service.MediaPlaybackService;
import com.dortavik.app.Model.Constants.GeneralConstants;
import com.dortavik.app.Model.CustomObjects.BookObject;
import com.dortavik.app.Model.CustomObjects.CategoryObject;
import com.dortavik.app.Model.CustomObjects.LanguageObject;
import com.dortavik.app.Model.SharedPreferenceAccess.SharedPreferenceManager;
import com.dortavik.app.R;
import com.dortavik.app.UI.Dashboard.Language.LanguageAdapter;
import com.dortavik.app.UI.Dashboard.Language.LanguageCallback;
import com.dortavik.app.UI.Dashboard.NavDrawer.CategoryCallback;
import com.dortavik.app.UI.Dashboard.NavDrawer.NavDrawerAdapter;
import com.dortavik.app.UI.MyBooks.MyBooksActivity;
import com.dortavik.app.UI.Player.AudioFrag;
import com.dortavik.app.UI.Player.PlayerActivity;
import com.dortavik.app.Utils.DeviceUtils;
import com.dortavik.app.Utils.ToastUtils;
import com.dortavik.app.Utils.ValidationUtils;
import com.dortavik.app.Model.Constants.APIConstants;
import com.google.android.material.textfield.TextInputEditText;
import com.calbetra.logger.Business.Logger;
import com.calbetra.logger.Business.ReportIssue.LoggerEmailCallbacks;
import com.calbetra.logger.Business.ReportIssue.LoggerEmailTask;
import com.calbetra.recyclerextended.OnLoadMoreListener;
import com.calbetra.recyclerextended.RecyclerViewExtended;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DashboardActivity extends AppCompatActivity implements OnLoadMoreListener, CategoryCallback, LanguageCallback {

    /**
     * The activity itself, kept in a field so anonymous listeners and callbacks can build dialogs,
     * adapters, intents and toasts with it.
     */
    private Context context;
    /**
     * page is the next page index for grid requests: each successful response sets it to
     * currentIndex + 1, and every list switch sets it back to 0. categoryId stays -1 until a
     * drawer category is chosen. pageSize is both the page length sent to the server and the
     * threshold below which a page counts as the last one. loadedListCount counts finished preview
     * requests for countLoadedList.
     */
    private int page = 0, categoryId = -1, pageSize = 10, loadedListCount = 0;
    /**
     * visibleList holds one of the GeneralConstants.DASHBOARD_LIST_* values and decides which
     * request onLoadMore and updateLists run. listBeforeSearch keeps the value from before a
     * search so clearing the query can restore it.
     */
    private int listBeforeSearch, visibleList;
    private TextView txtCategoryList;
    private TextView txtNewMore, txtPopularMore;
    /**
     * isAllBooksScreen is true while the grid replaces the preview section, and onBackPressed uses
     * it to go back instead of exiting. The two loaded flags must both be true before the progress
     * dialog is hidden, whichever preview request returns last.
     */
    private boolean isAllBooksScreen, arePopularBooksLoaded, areNewBookLoaded;
    private RelativeLayout relLayDashboard, relLayNavDrawer, relLayAllBooks;
    private Dialog dialogFeedback, languageDialog;
    private TextInputEditText etxtEmail, etxtMobile, etxtFeedback;
    private LinearLayout linLayDown, linLayLanguage, linLayRate, linLayShare, linLayFeedback, linLayBuyAdFree, linLayIssueReport;
    private TextView txtLanguageName;
    private RecyclerViewExtended recyclerPopular, recyclerNew, recyclerNavDrawer, recyclerAllBooks, recyclerLanguage;
    private String textSearch;
    /**
     * Set by the first back press and cleared by a delayed runnable; a second press while it is
     * still set exits the activity.
     */
    private boolean isBackPressed;
    private ProgressBar progressFeedback;
    /**
     * Blocks further feedback submissions while one is in flight; both sendFeedback listeners
     * clear it.
     */
    private boolean isClickedFeedback = false;
    private Button btnSubmit;
    private DashboardBooksAdapter dashboardPopularAdapter, dashboardNewAdapter;
    private ScrollView scrollPopular;
    private AllBooksAdapter allBooksAdapter;
    private ProgressDialog progressDashboard;
    private LanguageAdapter languageAdapter;
    private NavDrawerAdapter navDrawerAdapter;
    private Toolbar toolbar;
    private DrawerLayout drawerLayout;
    private BroadcastReceiver broadcastReceiver;
    /**
     * Mini-player fragment. It is non-null only between an onPostResume that found playback
     * running and the next onPause, which removes it.
     */
    private AudioFrag audioFrag;
    private CardView cardAudioFrag;
    private MenuItem mMenuItem;
    private SearchView searchView;
    private boolean isFirstSearch = true;
    private RecyclerView.LayoutManager layoutManagerNew;

    /**
     * The order of steps matters: setNavigationDrawer assigns toolbar and drawerLayout, so it must
     * run before toolbar.setTitle and before any drawer listener, and the three recycler setups
     * must come before setupPage or setupPageForCategory, whose requests deliver into those
     * recyclers. Click listeners are wired afterwards, and the player link request runs last.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dashboard_activity);
        context = this;
        isAllBooksScreen = false;
        page = 0;
        textSearch = "";
        arePopularBooksLoaded = false;
        areNewBookLoaded = false;
        // Shown by setupPage and by updateLists for the preview list, and hidden only once both
        // preview requests have reported back, whether they succeeded or failed.
        progressDashboard = new ProgressDialog(context);
        txtCategoryList = findViewById(R.id.txtNavDrawerTitle);
        scrollPopular = findViewById(R.id.scrollDashboardPopular);
        relLayAllBooks = findViewById(R.id.relLayDashboardCategory);
        relLayNavDrawer = findViewById(R.id.relLayNavDrawer);
        relLayDashboard = findViewById(R.id.relLayDashboard);
        txtPopularMore = findViewById(R.id.imgDashboardPopularMore);
        txtNewMore = findViewById(R.id.imgDashboardNewMore);
        txtLanguageName = findViewById(R.id.txtNavDrawerLanguageName);
        linLayDown = findViewById(R.id.linLayNavDownloaded);
        linLayLanguage = findViewById(R.id.linLayNavLanguage);
        linLayBuyAdFree = findViewById(R.id.linLayBuyAdFree);
        linLayRate = findViewById(R.id.linLayNavRate);
        linLayShare = findViewById(R.id.linLayNavShare);
        linLayFeedback = findViewById(R.id.linLayFeedback);
        linLayIssueReport = findViewById(R.id.linLayIssueReport);
        recyclerPopular = findViewById(R.id.recyclerExtPopularBooks);
        recyclerNew = findViewById(R.id.recyclerExtNewBooks);
        recyclerAllBooks = findViewById(R.id.recyclerExtDashboardBooksList);
        recyclerNavDrawer = findViewById(R.id.recyclerExtNavCategoryList);
        GridLayoutManager gridLayoutManager = new GridLayoutManager(context, 2);
        // The lookup reads the allBooksAdapter field on every call, so it follows whatever adapter
        // the field holds when layout runs, not the one present when the grid was created. Worked
        // case: a book row returns 1, so two books share a row of the 2-column grid, while a
        // loading row returns 2 and fills the row alone.
        gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // view types 1 and 3 take the full row
                if (allBooksAdapter.getItemViewType(position) == allBooksAdapter.VIEW_TYPE_LOADING) {
                    return 2;
                } else if (allBooksAdapter.getItemViewType(position) == AllBooksAdapter.ITEM_TYPE_AD) {
                    return 2;
                } else {
                    return 1;
                }
            }
        });
        recyclerAllBooks.setLayoutManager(gridLayoutManager);
        // Besides building the drawer, this assigns toolbar; the setTitle call on the next line
        // would fail on a null toolbar if the order were swapped.
        setNavigationDrawer();
        toolbar.setTitle(getString(R.string.dashboard_title));
        // Each recycler gets an empty adapter now so it has something attached before any response
        // arrives; the preview responses later replace these adapters with new ones holding the
        // parsed books.
        setPopularBooks();
        setNewBooks();
        setMoreBooks();
        // The IS_CATEGORY build flag chooses the layout. Category builds show the whole-catalogue
        // grid with the drawer locked; other builds show the preview dashboard with the drawer.
        if (BuildConfig.IS_CATEGORY) {
            setupPageForCategory();
        } else {
            setupPage();
        }

        // Free builds hide the feedback entry and show the entry that opens the ad-free store
        // page; paid builds do the reverse.
        if (BuildConfig.IS_FREE) {
            linLayFeedback.setVisibility(View.GONE);
            linLayBuyAdFree.setVisibility(View.VISIBLE);
        } else {
            linLayFeedback.setVisibility(View.VISIBLE);
            linLayBuyAdFree.setVisibility(View.GONE);
        }
        // The like prompt appears only when the stored count equals LIKE_DIALOG_COUNT exactly. The
        // "no" and "no thanks" buttons increment the count, so after them the equality fails on
        // later launches unless the count is changed somewhere else.
        int dialogCount = SharedPreferenceManager.getInstance().getDialogCount(context);
        if (dialogCount == GeneralConstants.LIKE_DIALOG_COUNT) {
            showLikeDialog();
        }

        // In free builds an interstitial ad is requested first, and the switch to the popular grid
        // is posted 256 ms later on the main thread's Handler. Paid builds switch at once. The
        // actual switching lives in proceedOnAdClosedForPopularBooks.
        txtPopularMore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (BuildConfig.IS_FREE) {
                    InterstitialAdManager.getInstance().showInterstitialAd();
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            proceedOnAdClosedForPopularBooks();
                        }
                    }, 256L);
                } else {
                    proceedOnAdClosedForPopularBooks();
                }
            }
        });

        // Same ad-then-delay pattern as the popular "more" link, leading to the paged grid of new
        // books.
        txtNewMore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (BuildConfig.IS_FREE) {
                    InterstitialAdManager.getInstance().showInterstitialAd();
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            proceedOnAdClosedForNewBooks();
                        }
                    }, 256L);
                } else {
                    proceedOnAdClosedForNewBooks();
                }
            }
        });

        // Tapping the drawer title returns to the preview section and stores an empty
        // CategoryObject as the current category. notifyDataSetChanged makes the drawer rows bind
        // again against that cleared category. No request is made, because the previews are left
        // as they were.
        txtCategoryList.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                drawerLayout.closeDrawers();
                isAllBooksScreen = false;
                visibleList = GeneralConstants.DASHBOARD_LIST_SELECTIVE;
                scrollPopular.setVisibility(View.VISIBLE);
                relLayAllBooks.setVisibility(View.GONE);
                toolbar.setTitle(getString(R.string.dashboard_title));
                ApplicationController.getInstance().setCategoryObject(new CategoryObject());
                navDrawerAdapter.notifyDataSetChanged();
            }
        });

        // Opens the user's own books screen and passes the isFromDashboard extra as true.
        linLayDown.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                drawerLayout.closeDrawers();
                Intent intent = new Intent(context, MyBooksActivity.class);
                intent.putExtra("isFromDashboard", true);
                startActivity(intent);
            }
        });

        // Each tap builds a new dialog and a new language adapter with an empty list.
        // recyclerLanguage has to be assigned before getAllLanguages, because that method shows
        // loading and error views on it and installs the filled adapter there. The chosen language
        // comes back through onLanguageSelected, which dismisses this dialog.
        linLayLanguage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                drawerLayout.closeDrawers();
                languageDialog = new Dialog(context);
                languageDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                languageDialog.setContentView(R.layout.language_dialog);
                recyclerLanguage = languageDialog.findViewById(R.id.recyclerExtLanguageList);
                LinearLayoutManager linearLayoutManager = new LinearLayoutManager(context);
                recyclerLanguage.setLayoutManager(linearLayoutManager);
                recyclerLanguage.setupHandlers();
                languageAdapter = new LanguageAdapter(new ArrayList<LanguageObject>(), context, recyclerLanguage, DashboardActivity.this);
                recyclerLanguage.setAdapter(languageAdapter);
                getAllLanguages();
                languageDialog.show();
            }
        });

        // resolveActivity is checked first because startActivity throws ActivityNotFoundException
        // when no installed app handles market: URIs. In that case a toast is shown instead.
        linLayRate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                drawerLayout.closeDrawers();
                Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
                intent.setData(Uri.parse("market://details?id=com.dortavik.app"));
                if (intent.resolveActivity(context.getPackageManager()) != null) {
                    startActivity(intent);
                } else {
                    ToastUtils.showToastCenter(context, getString(R.string.handle_no_application));
                }
            }
        });

        // Shares the app link string resource as plain text through a chooser, with the same
        // no-handler fallback as the rate entry.
        linLayShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                drawerLayout.closeDrawers();
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.dashboard_activity_app_link));
                if (shareIntent.resolveActivity(context.getPackageManager()) != null) {
                    startActivity(Intent.createChooser(shareIntent, getString(R.string.dashboard_activity_share)));
                } else {
                    ToastUtils.showToastCenter(context, getString(R.string.handle_no_application));
                }
            }
        });

        // consumes clicks so they do not reach the views behind the drawer
        relLayNavDrawer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

            }
        });

        // Closes the drawer first so the feedback dialog is not drawn over an open drawer.
        linLayFeedback.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                drawerLayout.closeDrawers();
                showFeedbackDialog();
            }
        });

        // Opens the store page of a separate package, guarded by the same resolveActivity check as
        // the rate entry.
        linLayBuyAdFree.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                drawerLayout.closeDrawers();
                Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
                intent.setData(Uri.parse("market://details?id=com.dortavik.pro"));
                if (intent.resolveActivity(context.getPackageManager()) != null) {
                    startActivity(intent);
                } else {
                    ToastUtils.showToastCenter(context, getString(R.string.handle_no_application));
                }
            }
        });

        // Hands the string "logs" to LoggerEmailTask. On success the drawer is closed again and a
        // toast confirms the report; on failure the error text is written to the logger and a
        // failure toast is shown.
        linLayIssueReport.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                drawerLayout.closeDrawers();
                new LoggerEmailTask(context, new LoggerEmailCallbacks() {
                    @Override
                    public void onSuccessListener() {
                        drawerLayout.closeDrawers();
                        ToastUtils.showToast(context, "Issue reported Successfully.");
                    }

                    @Override
                    public void onErrorListener(String error) {
                        Logger.getInstance().write(Logger.LogLevel.Error, "DashboardActivity", "onCreate", error);
                        ToastUtils.showToast(context, "Issue could not be reported.");
                    }
                }).execute("logs");
            }
        });

        // Runs once for each creation of the activity; the result is only written to shared
        // preferences.
        makeRequestForPlayerLink();

    }

    /**
     * The "Yes" button leads to the rate dialog. The "No" button increments the stored count and
     * opens a feedback dialog: the full form in normal builds, or a static layout in category
     * builds. Touches outside do not close this dialog, so the user has to pick a button. Each
     * time it is shown, the first-run flag is stored as false.
     */
    private void showLikeDialog() {
        final Dialog dialogLike = new Dialog(context);
        dialogLike.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialogLike.setContentView(R.layout.like_dialog);
        Button btnYes = dialogLike.findViewById(R.id.btnLikeDialogYes);
        // In IS_READ builds the button text is recoloured white; other builds keep the layout's
        // colour.
        if (BuildConfig.IS_READ) {
            btnYes.setTextColor(ContextCompat.getColor(context, R.color.white));
        }
        btnYes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showRateDialog();
                dialogLike.dismiss();
            }
        });
        Button btnNo = dialogLike.findViewById(R.id.btnLikeDialogNo);
        btnNo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SharedPreferenceManager.getInstance().incrementDialogCount(context);
                if (BuildConfig.IS_CATEGORY) {
                    showCategoryFeedbackDialog();
                } else {
                    showFeedbackDialog();
                }
                dialogLike.dismiss();
            }
        });
        dialogLike.show();
        dialogLike.setCanceledOnTouchOutside(false);
        SharedPreferenceManager.getInstance().setFirstRun(context, false);
    }

    /**
     * "Rate" reuses the drawer's rate row through performClick, so it gets the same store intent
     * and no-app fallback. "Remind" resets the stored count, and "No thanks" increments it. Like
     * the like dialog, it ignores touches outside and stores the first-run flag as false.
     */
    private void showRateDialog() {
        final Dialog dialogRate = new Dialog(context);
        dialogRate.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialogRate.setContentView(R.layout.like_thanks_dialog);
        Button btnRate = dialogRate.findViewById(R.id.btnThanksDialogRate);
        if (BuildConfig.IS_READ) {
            btnRate.setTextColor(ContextCompat.getColor(context, R.color.white));
        }
        btnRate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                linLayRate.performClick();
                dialogRate.dismiss();
            }
        });
        Button btnRemind = dialogRate.findViewById(R.id.btnThanksDialogRemind);
        btnRemind.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SharedPreferenceManager.getInstance().resetDialogCount(context);
                dialogRate.dismiss();
            }
        });
        Button btnNoThanks = dialogRate.findViewById(R.id.btnThanksDialogNoThanks);
        btnNoThanks.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SharedPreferenceManager.getInstance().incrementDialogCount(context);
                dialogRate.dismiss();
            }
        });
        dialogRate.show();
        dialogRate.setCanceledOnTouchOutside(false);
        SharedPreferenceManager.getInstance().setFirstRun(context, false);
    }

    /**
     * Each call builds a fresh dialog and reassigns the shared fields etxtEmail, etxtFeedback,
     * btnSubmit and progressFeedback. sendFeedback reads those fields, so it always posts the
     * contents of the most recently built form.
     */
    private void showFeedbackDialog() {
        dialogFeedback = new Dialog(context);
        dialogFeedback.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialogFeedback.setContentView(R.layout.feedback_dialog);
        etxtEmail = dialogFeedback.findViewById(R.id.etxtFeedbackName);
        etxtMobile = dialogFeedback.findViewById(R.id.etxtFeedbackMobileNumber);
        etxtFeedback = dialogFeedback.findViewById(R.id.etxtFeedbackDescription);
        btnSubmit = dialogFeedback.findViewById(R.id.btnFeedbackSubmit);
        progressFeedback = dialogFeedback.findViewById(R.id.progressFeedback);
        btnSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!isClickedFeedback) {
                    boolean isFormValid = true;
                    if (TextUtils.isEmpty(etxtEmail.getText())) {
                        etxtEmail.setError(getString(R.string.reg_enter_email_id));
                        isFormValid = false;
                    } else if (ValidationUtils.isValidEmail(etxtEmail.getText().toString().trim())) {
                        isFormValid = true;
                    } else {
                        etxtEmail.setError(getString(R.string.reg_valid_email_id));
                        isFormValid = false;
                    }
                    if (TextUtils.isEmpty(etxtFeedback.getText().toString().trim())) {
                        etxtFeedback.setError(getString(R.string.enter_feedback));
                        isFormValid = false;
                    }
                    if (isFormValid) {
                        // The flag is set before the request, so repeated taps do nothing until
                        // one of sendFeedback's listeners clears it.
                        isClickedFeedback = true;
                        sendFeedback();
                        progressFeedback.setVisibility(View.VISIBLE);
                        // Besides the server POST, the email and the comment text go through
                        // LoggerEmailTask as one string. Its success is ignored, and its failure
                        // is logged with a null message.
                        new LoggerEmailTask(context, new LoggerEmailCallbacks() {
                            @Override
                            public void onSuccessListener() {

                            }

                            @Override
                            public void onErrorListener(String error) {
                                Logger.getInstance().write(Logger.LogLevel.Error, "DashboardActivity", "onCreate", null);
                            }
                        }).execute("Email Id: " + etxtEmail.getText().toString() + "\nComments: " + etxtFeedback.getText().toString());
                    }
                }
            }
        });
        dialogFeedback.show();
    }

    /**
     * Shows only a static layout with no fields or buttons wired, and a touch outside closes it.
     * The local dialogFeedback shadows the field of the same name, so the field keeps its previous
     * dialog.
     */
    private void showCategoryFeedbackDialog() {
        Dialog dialogFeedback = new Dialog(context);
        dialogFeedback.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialogFeedback.setContentView(R.layout.feedback_category_dialog);
        dialogFeedback.setCanceledOnTouchOutside(true);
        dialogFeedback.show();
    }

    /**
     * Entry point for normal builds. It runs setNavigationDrawer again, shows the drawer and the
     * preview section, and starts the categories request and both preview requests. The grid
     * adapter created here is not attached to the recycler; the paged paths attach their own. The
     * progress dialog stays up until both preview requests report back.
     */
    private void setupPage() {
        setNavigationDrawer();
        relLayNavDrawer.setVisibility(View.VISIBLE);
        scrollPopular.setVisibility(View.VISIBLE);
        visibleList = GeneralConstants.DASHBOARD_LIST_SELECTIVE;
        page = 0;
        getAllCategories();
        allBooksAdapter = new AllBooksAdapter(context, new ArrayList<BookObject>(), recyclerAllBooks, DashboardActivity.this, visibleList);
        getAllPopularBooksForDashboard();
        getAllNewBooksForDashboard();
        ToastUtils.showProgress(progressDashboard, false);
    }

    /**
     * Entry point for category builds. It locks the drawer closed, removes the toolbar's
     * navigation icon, shows the grid straight away with a loading view, and requests page 0 of
     * the whole catalogue. In these builds getAllBooksFromServer always sends ID=-1.
     */
    private void setupPageForCategory() {
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        relLayDashboard.setVisibility(View.VISIBLE);
        relLayNavDrawer.setVisibility(View.GONE);
        toolbar.setNavigationIcon(null);
        scrollPopular.setVisibility(View.GONE);
        relLayAllBooks.setVisibility(View.VISIBLE);
        visibleList = GeneralConstants.DASHBOARD_LIST_ALL;
        page = 0;
        allBooksAdapter = new AllBooksAdapter(context, new ArrayList<BookObject>(), recyclerAllBooks, DashboardActivity.this, visibleList);
        recyclerAllBooks.showLoadingView();
        getAllBooksFromServer();
    }


    /**
     * The mini-player is torn down on every pause: its broadcast is unregistered, the fragment is
     * removed, and the card is emptied and hidden. onPostResume builds a new one if playback is
     * still running. When no fragment is attached, nothing here runs.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (audioFrag != null) {
            Logger.getInstance().write(Logger.LogLevel.Info, "DashboardActivity", "onPause", "Unregister broadcast receiver");
            audioFrag.unregisterBroadcast();

            FragmentTransaction fragmentTransactionUnreg = getSupportFragmentManager().beginTransaction();
            fragmentTransactionUnreg.remove(audioFrag).commit();
            audioFrag = null;
            if (cardAudioFrag.getVisibility() != View.GONE) {
                Logger.getInstance().write(Logger.LogLevel.Info, "DashboardActivity", "onPause", "Removing audio fragment");
                cardAudioFrag.removeAllViews();
                cardAudioFrag.setVisibility(View.GONE);
            }
        }
    }

    /**
     * cardAudioFrag is assigned here, before audioFrag, so whenever onPause finds a fragment the
     * card field is already set.
     */
    @Override
    protected void onPostResume() {
        super.onPostResume();
        Logger.getInstance().write(Logger.LogLevel.Info, "DashboardActivity", "onPostResume", "Setting bottom audio fragment");
        cardAudioFrag = findViewById(R.id.fragAudio);
        // A static flag on MediaPlaybackService decides whether to show the player. The card is
        // emptied both before and after it becomes visible, so a leftover view from an earlier
        // attach never sits next to the new fragment.
        if (MediaPlaybackService.running) {
            if (cardAudioFrag.getVisibility() != View.GONE) {
                cardAudioFrag.removeAllViews();
            }
            cardAudioFrag.setVisibility(View.VISIBLE);
            cardAudioFrag.removeAllViews();

            // audioFrag is normally null here because onPause clears it; a new fragment is then
            // created and added into the card.
            if (audioFrag == null) {
                audioFrag = new AudioFrag();
            }

            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
            fragmentTransaction.add(R.id.fragAudio, audioFrag).commit();
            // Tapping the card opens the full player screen.
            findViewById(R.id.fragAudio).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent detailIntent = new Intent(context, PlayerActivity.class);
                    startActivity(detailIntent);
                }
            });
        } else {
            findViewById(R.id.fragAudio).setVisibility(View.GONE);
        }
    }

    /**
     * Assigns toolbar and sets it as the action bar. It installs a drawer adapter with an empty
     * list, which getAllCategories later replaces, and connects the drawer to the toolbar's
     * navigation icon. syncState makes the icon match the drawer's current open or closed state.
     * The drawer label shows the language currently stored in ApplicationController.
     */
    private void setNavigationDrawer() {
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getApplicationContext());
        recyclerNavDrawer.setLayoutManager(layoutManager);
        recyclerNavDrawer.setupHandlers();
        navDrawerAdapter = new NavDrawerAdapter(new ArrayList<CategoryObject>(), context, recyclerNavDrawer, DashboardActivity.this);
        recyclerNavDrawer.setAdapter(navDrawerAdapter);

        drawerLayout = findViewById(R.id.drawer_layout);
        // Both overrides only call super, so the toggle keeps its default behaviour.
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.drawer_open, R.string.drawer_close) {

            /**
             * Called when a drawer has settled in a completely open state.
             */
            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
            }

            /**
             * Called when a drawer has settled in a completely closed state.
             */
            @Override
            public void onDrawerClosed(View view) {
                super.onDrawerClosed(view);
            }
        };

        // Set the drawer toggle as the DrawerListener
        drawerLayout.addDrawerListener(toggle);
        toggle.syncState();
        txtLanguageName.setText(ApplicationController.getInstance().getLanguageObject().getLanguageName());
    }

    /**
     * Popular previews use a 2-column grid. setupHandlers is called before the adapter is
     * attached, the same order every recycler setup here follows.
     */
    private void setPopularBooks() {
        GridLayoutManager gridLayoutManager = new GridLayoutManager(context, 2);
        recyclerPopular.setLayoutManager(gridLayoutManager);
        recyclerPopular.setupHandlers();
        dashboardPopularAdapter = new DashboardBooksAdapter(context, new ArrayList<BookObject>(), recyclerPopular);
        recyclerPopular.setAdapter(dashboardPopularAdapter);
    }

    /**
     * The grid layout manager for new books is kept in a field, while the popular one stays local.
     */
    private void setNewBooks() {
        layoutManagerNew = new GridLayoutManager(context, 2);
        recyclerNew.setLayoutManager(layoutManagerNew);
        recyclerNew.setupHandlers();
        dashboardNewAdapter = new DashboardBooksAdapter(context, new ArrayList<BookObject>(), recyclerNew);
        recyclerNew.setAdapter(dashboardNewAdapter);
    }

    /**
     * Attaches an empty grid adapter so recyclerAllBooks has one before any paged request.
     * visibleList is still 0 at this point, since onCreate has not assigned it yet.
     */
    private void setMoreBooks() {
        recyclerAllBooks.setupHandlers();
        allBooksAdapter = new AllBooksAdapter(context, new ArrayList<BookObject>(), recyclerAllBooks, DashboardActivity.this, visibleList);
        recyclerAllBooks.setAdapter(allBooksAdapter);
    }

    /**
     * Switches the view back to the preview section and its title. It does not reset page or the
     * grid adapter; every path back into the grid resets them itself.
     */
    private void setList() {
        visibleList = GeneralConstants.DASHBOARD_LIST_SELECTIVE;
        relLayAllBooks.setVisibility(View.GONE);
        scrollPopular.setVisibility(View.VISIBLE);
        toolbar.setTitle(getString(R.string.dashboard_title));
    }

    /**
     * The search item is hidden in category builds. Otherwise the grid recycler is made visible
     * and the close button collapses the whole search action view instead of just clearing its
     * text.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_general, menu);
        mMenuItem = menu.findItem(R.id.search);
        if (BuildConfig.IS_CATEGORY) {
            mMenuItem.setVisible(false);
        } else {
            mMenuItem.setVisible(true);
            searchView = (SearchView) mMenuItem.getActionView();
            recyclerAllBooks.setVisibility(View.VISIBLE);
            searchView.setIconifiedByDefault(true);

            View closeButton = searchView.findViewById(R.id.search_close_btn);
            closeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mMenuItem.collapseActionView();
                }
            });
        }
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Tapping search records the list in view as listBeforeSearch and installs a new query
     * listener, which replaces any listener from an earlier tap.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case R.id.search:
                searchView = (SearchView) mMenuItem.getActionView();
                if (recyclerAllBooks.getVisibility() == View.GONE) {
                    recyclerAllBooks.setVisibility(View.VISIBLE);
                }
                searchView.setIconifiedByDefault(true);
                listBeforeSearch = visibleList;
                isFirstSearch = true;
                searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                    @Override
                    public boolean onQueryTextSubmit(String query) {
                        // An empty submission only shows a toast. A non-empty one is stored in
                        // textSearch for paging and retries, hides the keyboard, and makes the
                        // search view unfocusable, which onBackPressed later undoes. It then
                        // resets page, builds a fresh search adapter showing the no-results text,
                        // shows the loading view, requests page 0, and switches the view to the
                        // grid. allBooksAdapter is always set by setMoreBooks in onCreate, so the
                        // null guard only matters if that changes.
                        if (!TextUtils.isEmpty(query)) {
                            textSearch = query;
                            hideKeyboard();
                            searchView.clearFocus();
                            searchView.setFocusable(false);
                            page = 0;
                            if (allBooksAdapter != null) {
                                visibleList = GeneralConstants.DASHBOARD_LIST_SEARCH;
                                recyclerAllBooks.setEmptyLayoutData(getString(R.string.search_no_books), null, null);
                                recyclerAllBooks.setupHandlers();
                                allBooksAdapter = new AllBooksAdapter(context, new ArrayList<BookObject>(), recyclerAllBooks, DashboardActivity.this, visibleList);
                                recyclerAllBooks.setAdapter(allBooksAdapter);
                                recyclerAllBooks.showLoadingView();
                                getSearchBooks(query);
                                isAllBooksScreen = true;
                                scrollPopular.setVisibility(View.GONE);
                                relLayAllBooks.setVisibility(View.VISIBLE);
                            }

                        } else {
                            ToastUtils.showToastCenterShort(context, getString(R.string.dashboard_activity_search_text));
                        }
                        return true;
                    }

                    @Override
                    public boolean onQueryTextChange(String newText) {
                        // Clearing the text while search results are showing restores the earlier
                        // list and reloads it. Worked case: opening search from the popular grid
                        // sets listBeforeSearch to POPULAR; after a search visibleList is SEARCH;
                        // clearing the text sets it back to POPULAR, and updateLists reloads
                        // popular page 0 along with both previews.
                        if (TextUtils.isEmpty(newText) && visibleList == GeneralConstants.DASHBOARD_LIST_SEARCH) {
                            visibleList = listBeforeSearch;
                            updateLists();
                        }
                        return true;
                    }
                });
                break;
            // Opens the user's own books screen, just as the drawer entry does.
            case R.id.myBooks:
                Intent myBooksIntent = new Intent(context, MyBooksActivity.class);
                myBooksIntent.putExtra("isFromDashboard", true);
                startActivity(myBooksIntent);
                break;
        }

        // super is called for every item, including the two handled above, so the platform still
        // processes the selection.
        return super.onOptionsItemSelected(item);
    }

    /// ----------------------- All API Calls ----------------------- ///

    private void getAllCategories() {
        // Parses a JSON array of categories. Each element that is an object becomes a
        // CategoryObject from its id and name, and other elements are skipped. A new drawer
        // adapter then replaces the placeholder. A null response leaves the loading view as it is.
        Response.Listener successListener = new Response.Listener<JSONArray>() {
            @Override
            public void onResponse(JSONArray response) {
                Logger.getInstance().write(Logger.LogLevel.Info, "DashboardActivity", "getAllCategories", "Success of getAllCategories");
                ArrayList<CategoryObject> arrayList = new ArrayList<>();
                if (response != null) {
                    for (int i = 0; i < response.length(); i++) {
                        JSONObject json = response.optJSONObject(i);
                        if (json != null) {
                            CategoryObject categoryObject = new CategoryObject(json.optLong("id"), json.optString("name"));
                            arrayList.add(categoryObject);
                        }
                    }
                    navDrawerAdapter = new NavDrawerAdapter(arrayList, context, recyclerNavDrawer, DashboardActivity.this);
                    recyclerNavDrawer.setAdapter(navDrawerAdapter);
                }
            }
        };

        // The drawer shows its error view. With no connection, the connectivity receiver is
        // registered; it reloads through updateLists, which does not request categories. Other
        // errors are logged and passed to VolleyErrorHandler.
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                recyclerNavDrawer.showErrorView();
                if (error instanceof NoConnectionError) {
                    setupConnectivityCallback();
                } else {
                    if (error.getMessage() != null) {
                        Logger.getInstance().write(Logger.LogLevel.Error, "DashboardActivity", "getAllCategories", "Api Error Response" + error.getMessage(), error.getStackTrace());
                    } else {
                        Logger.getInstance().write(Logger.LogLevel.Error, "DashboardActivity", "getAllCategories", "Api Error Response" + error.getMessage(), error.getStackTrace());
                    }
                    VolleyErrorHandler.getVolleyErrorType(error, context);
                    error.printStackTrace();
                }
            }
        };
        Logger.getInstance().write(Logger.LogLevel.Info, "DashboardActivity", "getAllCategories", "Getting categories list");
        // The loading view is shown before the request so the drawer is not blank while it runs.
        recyclerNavDrawer.showLoadingView();
        VolleyGet.getInstance().makeJsonArrayRequestUnauthorized(Request.Method.GET, APIConstants.GET_ALL_CATEGORIES, null, successListener, errorListener);
    }

    /**
     * Requests a fixed first page of 5 books, ordered by ID descending, for the current language.
     * Success and failure both mark this preview as done, hide the progress dialog once the
     * new-books preview is also done, and call countLoadedList. As a result the dashboard becomes
     * visible even when one or both previews fail.
     */
    private void getAllPopularBooksForDashboard() {
        Response.Listener successListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Logger.getInstance().write(Logger.LogLevel.Info, "DashboardActivity", "getAllPopularBooksForDashboard", "Success of getAllPopularBooksForDashboard");
                arePopularBooksLoaded = true;
                if (arePopularBooksLoaded && areNewBookLoaded) {
                    ToastUtils.hideProgress(progressDashboard);
                }
                DashboardActivity.this.countLoadedList();
                String currentIndex = response.optString("currentIndex");
                String totalPage = response.optString("totalPage");
                String totalRecords = response.optString("totalRecords");
                ArrayList<BookObject> books = parseListOfBooks(response);
                // The "more" link appears only when more than 4 books came back. Since the request
                // asks for 5, it appears only for a full preview: 5 books show it, and 4 books
                // hide it.
                if (books.size() > 4 && books.size() != 0) {
                    txtPopularMore.setVisibility(View.VISIBLE);
                } else {
                    txtPopularMore.setVisibility(View.GONE);
                }
                // Each response gets a new adapter instead of adding to the existing one, so a
                // reload replaces the earlier preview completely.
                dashboardPopularAdapter = new DashboardBooksAdapter(context, books, recyclerPopular);
                recyclerPopular.setAdapter(dashboardPopularAdapter);

            }
        };
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // On failure the preview shows its error view and the "more" link is hidden, so no
                // path leads into an empty popular grid.
                recyclerPopular.showErrorView();
                txtPopularMore.setVisibility(View.GONE);
                arePopularBooksLoaded = true;
                if (arePopularBooksLoaded && areNewBookLoaded) {
                    ToastUtils.hideProgress(progressDashboard);
                }
                DashboardActivity.this.countLoadedList();
                if (error instanceof NoConnectionError) {
                    setupConnectivityCallback();
                } else {
                    if (error.getMessage() != null) {
                        Logger.getInstance().write(Logger.LogLevel.Error, "DashboardActivity", "getAllPopularBooksForDashboard", "error Response" + error.getMessage(), error.getStackTrace());
                    } else {
                        Logger.getInstance().write(Logger.LogLevel.Error, "DashboardActivity", "getAllPopularBooksForDashboard", "error Response" + error.getMessage(), error.getStackTrace());
                    }
                }
            }
        };
        Logger.getInstance().write(Logger.LogLevel.Info, "DashboardActivity", "getAllPopularBooksForDashboard", "Getting popular books for dashboard");
        VolleyGet.getInstance().makeJsonObjectRequestUnauthorized(Request.Method.GET, APIConstants.GET_ALL_POPULAR_BOOKS + "/?PageIndex=0&PageLength=5&ColumnName=ID&Ascending=false&LanguageId=" + ApplicationController.getInstance().getLanguageObject().getLanguageId(), null, successListener, errorListener);
    }


    /**
     * Fetches one page of the popular grid. A response with currentIndex 0 gets a fresh adapter.
     * Items are added only when currentIndex is at least page, so an older response adds nothing.
     * A page with fewer than pageSize books stops further loading. The recycler gets the adapter
     * only on page 0 or when none is attached. Worked case: page 0 returns 10 books, so 10 are
     * added, loading continues and page becomes 1; page 1 returns 3 books, so 3 are added, loading
     * stops because 3 < 10, and page becomes 2.
     */
    private void getAllPopularBooks() {
        Response.Listener successListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Logger.getInstance().write(Logger.LogLevel.Info, "DashboardActivity", "getAllPopularBooks", "Success of getAllPopularBooks" + page);
                int currentIndex = response.optInt("currentIndex");
                String totalPage = response.optString("totalPage");
                String totalRecords = response.optString("totalRecords");
                ArrayList<BookObject> books = parseListOfBooks(response);
                if (currentIndex == 0) {
                    allBooksAdapter = new AllBooksAdapter(context, new ArrayList<BookObject>(), recyclerAllBooks, DashboardActivity.this, GeneralConstants.DASHBOARD_LIST_POPULAR);
                }
                if (currentIndex >= page) {
                    isAllBooksScreen = true;
                    allBooksAdapter.setLoaded();
                    if (books.size() > 0) {
                        allBooksAdapter.addItems(books, GeneralConstants.DASHBOARD_LIST_POPULAR);
                        if (books.size() < pageSize) {
                            allBooksAdapter.stopLoading("");
                        }
                    } else {
                        // For an empty page, when the adapter holds exactly one item, an empty
                        // addItems call runs before stopLoading. Otherwise only stopLoading runs.
                        if (allBooksAdapter != null && allBooksAdapter.getItemCount() == 1) {
                            allBooksAdapter.addItems(new ArrayList<BookObject>(), GeneralConstants.DASHBOARD_LIST_POPULAR);
                        }
                        allBooksAdapter.stopLoading("");
                    }
                    if (recyclerAllBooks.getAdapter() == null || page == 0) {
                        recyclerAllBooks.setAdapter(allBooksAdapter);
                    }
                }
                // page is set from the response whether or not its items were added, so the next
                // onLoadMore asks for the page after the one the server reported.
                page = currentIndex + 1;
            }
        };
        // If the first page fails, the whole grid shows the error view. If a later page fails, an
        // inline error row appears whose retry clears it and requests again with the current page.
        // With no connection, the connectivity receiver is registered as well.
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (page == 0) {
                    recyclerAllBooks.showErrorView();
                } else {
                    allBooksAdapter.showError("", null, new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            allBooksAdapter.resetError();
                            getAllPopularBooks();
                        }
                    });
                }
                if (error instanceof NoConnectionError) {
                    setupConnectivityCallback();
                } else {
                    if (error.getMessage() != null) {
                        Logger.getInstance().write(Logger.LogLevel.Error, "DashboardActivity", "getAllPopularBooks", "error Response" + error.getMessage(), error.getStackTrace());
                    } else {
                        Logger.getInstance().write(Logger.LogLevel.Error, "DashboardActivity", "getAllPopularBooks", "error Response" + error.getMessage(), error.getStackTrace());
                    }
                }
            }
        };
        Logger.getInstance().write(Logger.LogLevel.Info, "DashboardActivity", "getAllPopularBooks", "Getting popular books from server");
        Log.d("s", APIConstants.GET_ALL_POPULAR_BOOKS + "/?PageIndex=" + page + "&PageLength=" + pageSize + "&ColumnName=ID&Ascending=false&LanguageId=" + ApplicationController.getInstance().getLanguageObject().getLanguageId());
        // page and pageSize go into the query string, together with the language read at call
        // time. For example, page 2 sends PageIndex=2&PageLength=10.
        VolleyGet.getInstance().makeJsonObjectRequestUnauthorized(Request.Method.GET, APIConstants.GET_ALL_POPULAR_BOOKS + "/?PageIndex=" + page + "&PageLength=" + pageSize + "&ColumnName=ID&Ascending=false&LanguageId=" + ApplicationController.getInstance().getLanguageObject().getLanguageId(), null, successListener, errorListener);
    }

    /**
     * Mirrors the popular preview request for new books: 5 books in ID-descending order, the same
     * shared completion bookkeeping, and the "more" link shown only for a full preview of 5.
     */
    private void getAllNewBooksForDashboard() {
        Response.Listener successListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Logger.getInstance().write(Logger.LogLevel.Info, "DashboardActivity", "getAllNewBooksForDashboard", "Success of getAllNewBooksForDashboard");
                areNewBookLoaded = true;
                if (arePopularBooksLoaded && areNewBookLoaded) {
                    ToastUtils.hideProgress(progressDashboard);
                }
                DashboardActivity.this.countLoadedList();
                String currentIndex = response.optString("currentIndex");
                String totalPage = response.optString("totalPage");
                String totalRecords = response.optString("totalRecords");
                ArrayList<BookObject> books = parseListOfBooks(response);
                if (books.size() > 4 && books.size() != 0) {
                    txtNewMore.setVisibility(View.VISIBLE);
                } else {
                    txtNewMore.setVisibility(View.GONE);
                }
                dashboardNewAdapter = new DashboardBooksAdapter(context, books, recyclerNew);
                recyclerNew.setAdapter(dashboardNewAdapter);
            }
        };
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // On failure the preview shows its error view and its "more" link is hidden. It
                // still counts as finished so the progress dialog and the dashboard visibility are
                // not held back.
                recyclerNew.showErrorView();
                txtNewMore.setVisibility(View.GONE);
                areNewBookLoaded = true;
                if (arePopularBooksLoaded && areNewBookLoaded) {
                    ToastUtils.hideProgress(progressDashboard);
                }
                DashboardActivity.this.countLoadedList();
                if (error instanceof NoConnectionError) {
                    setupConnectivityCallback();
                } else {
                    if (error.getMessage() != null) {
                        Logger.getInstance().write(Logger.LogLevel.Error, "DashboardActivity", "getAllNewBooksForDashboard", "error Response" + error.getMessage(), error.getStackTrace());
                    } else {
                        Logger.getInstance().write(Logger.LogLevel.Error, "DashboardActivity", "getAllNewBooksForDashboard", "error Response" + error.getMessage(), error.getStackTrace());
                    }
                }
            }
        };
        Logger.getInstance().write(Logger.LogLevel.Info, "DashboardActivity", "getAllNewBooksForDashboard", "Getting new books for dashboard");
        VolleyGet.getInstance().makeJsonObjectRequestUnauthorized(Request.Method.GET, APIConstants.GET_ALL_NEW_BOOKS + "/?PageIndex=0&PageLength=5&ColumnName=ID&Ascending=false&LanguageId=" + ApplicationController.getInstance().getLanguageObject().getLanguageId(), null, successListener, errorListener);
    }

    /**
     * Paged new-books grid using the same page handling as getAllPopularBooks: a fresh adapter on
     * currentIndex 0, items added only when currentIndex is at least page, loading stopped on a
     * short page, and page set to currentIndex + 1.
     */
    private void getAllNewBooks() {
        Response.Listener successListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Logger.getInstance().write(Logger.LogLevel.Info, "DashboardActivity", "getAllNewBooks", "Success of getAllNewBooks" + page);
                int currentIndex = response.optInt("currentIndex");
                String totalPage = response.optString("totalPage");
                String totalRecords = response.optString("totalRecords");
                ArrayList<BookObject> books = parseListOfBooks(response);
                if (currentIndex == 0) {
                    allBooksAdapter = new AllBooksAdapter(context, new ArrayList<BookObject>(), recyclerAllBooks, DashboardActivity.this, GeneralConstants.DASHBOARD_LIST_NEW);
                }
                if (currentIndex >= page) {
                    isAllBooksScreen = true;
                    allBooksAdapter.setLoaded();
                    if (books.size() > 0) {
                        allBooksAdapter.addItems(books, GeneralConstants.DASHBOARD_LIST_NEW);
                        if (books.size() < pageSize) {
                            allBooksAdapter.stopLoading("");
                        }
                    } else {
                        if (allBooksAdapter != null && allBooksAdapter.getItemCount() == 1) {
                            allBooksAdapter.addItems(new ArrayList<BookObject>(), GeneralConstants.DASHBOARD_LIST_NEW);
                        }
                        allBooksAdapter.stopLoading("");
                    }
                    if (recyclerAllBooks.getAdapter() == null || page == 0) {
                        recyclerAllBooks.setAdapter(allBooksAdapter);
                    }
                }
                page = currentIndex + 1;
            }
        };
        // One difference from the popular grid: for any error other than no connection, the
        // whole-list error view is shown as well, even after a later page has already drawn its
        // inline retry row.
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (page == 0) {
                    recyclerAllBooks.showErrorView();
                } else {
                    allBooksAdapter.showError("", null, new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            allBooksAdapter.resetError();
                            getAllNewBooks();
                        }
                    });
                }
                if (error instanceof NoConnectionError) {
                    setupConnectivityCallback();
                } else {
                    recyclerAllBooks.showErrorView();
                    if (error.getMessage() != null) {
                        Logger.getInstance().write(Logger.LogLevel.Error, "DashboardActivity", "getAllNewBooks", "error Response" + error.getMessage(), error.getStackTrace());
                    } else {
                        Logger.getInstance().write(Logger.LogLevel.Error, "DashboardActivity", "getAllNewBooks", "error Response" + error.getMessage(), error.getStackTrace());
                    }
                }
            }
        };
        Logger.getInstance().write(Logger.LogLevel.Info, "DashboardActivity", "getAllNewBooks", "Getting new books from server");
        VolleyGet.getInstance().makeJsonObjectRequestUnauthorized(Request.Method.GET, APIConstants.GET_ALL_NEW_BOOKS + "/?PageIndex=" + page + "&PageLength=" + pageSize + "&ColumnName=ID&Ascending=false&LanguageId=" + ApplicationController.getInstance().getLanguageObject().getLanguageId(), null, successListener, errorListener);
    }

    /**
     * Paged whole-catalogue or category grid with the same page handling, except that success does
     * not set isAllBooksScreen. Category builds call it from setupPageForCategory, where the grid
     * is the main view.
     */
    private void getAllBooksFromServer() {
        Response.Listener successListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Logger.getInstance().write(Logger.LogLevel.Info, "DashboardActivity", "getAllBooksFromServer", "Success of getAllBooksFromServer" + page);
                int currentIndex = response.optInt("currentIndex");
                String totalPage = response.optString("totalPage");
                String totalRecords = response.optString("totalRecords");
                ArrayList<BookObject> books = parseListOfBooks(response);
                if (currentIndex == 0) {
                    allBooksAdapter = new AllBooksAdapter(context, new ArrayList<BookObject>(), recyclerAllBooks, DashboardActivity.this, GeneralConstants.DASHBOARD_LIST_ALL);
                }
                if (currentIndex >= page) {
                    allBooksAdapter.setLoaded();
                    if (books.size() > 0) {
                        allBooksAdapter.addItems(books, GeneralConstants.DASHBOARD_LIST_ALL);
                        if (books.size() < pageSize) {
                            allBooksAdapter.stopLoading("");
                        }
                    } else {
                        if (allBooksAdapter != null && allBooksAdapter.getItemCount() == 1) {
                            allBooksAdapter.addItems(new ArrayList<BookObject>(), GeneralConstants.DASHBOARD_LIST_ALL);
                        }
                        allBooksAdapter.stopLoading("");
                    }
                    if (recyclerAllBooks.getAdapter() == null || page == 0) {
                        recyclerAllBooks.setAdapter(allBooksAdapter);
                    }
                }
                page = currentIndex + 1;
            }
        };
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (page == 0) {
                    recyclerAllBooks.showErrorView();
                } else {
                    allBooksAdapter.showError("", null, new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            allBooksAdapter.resetError();
                            getAllBooksFromServer();
                        }
                    });
                }
                if (error instanceof NoConnectionError) {
                    setupConnectivityCallback();
                } else {
                    if (error.getMessage() != null) {
                        Logger.getInstance().write(Logger.LogLevel.Error, "DashboardActivity", "getAllBooksFromServer", "error Response" + error.getMessage(), error.getStackTrace());
                    } else {
                        Logger.getInstance().write(Logger.LogLevel.Error, "DashboardActivity", "getAllBooksFromServer", "error Response" + error.getMessage(), error.getStackTrace());
                    }
                }
            }
        };
        Logger.getInstance().write(Logger.LogLevel.Info, "DashboardActivity", "getAllBooksFromServer", "Getting all books from server");
        // Category builds always send ID=-1. Other builds send categoryId, which stays -1 until
        // proceedOnAdClosedForCategories stores a chosen category's id.
        if (BuildConfig.IS_CATEGORY) {
            VolleyGet.getInstance().makeJsonObjectRequestUnauthorized(Request.Method.GET, APIConstants.GET_ALL_BOOKS_BY_CATEGORY + "/?PageIndex=" + page + "&PageLength=" + pageSize + "&ColumnName=ID&Ascending=false&LanguageId=" + ApplicationController.getInstance().getLanguageObject().getLanguageId() + "&ID=-1", null, successListener, errorListener);
        } else {
            VolleyGet.getInstance().makeJsonObjectRequestUnauthorized(Request.Method.GET, APIConstants.GET_ALL_BOOKS_BY_CATEGORY + "/?PageIndex=" + page + "&PageLength=" + pageSize + "&ColumnName=ID&Ascending=false&LanguageId=" + ApplicationController.getInstance().getLanguageObject().getLanguageId() + "&ID=" + categoryId, null, successListener, errorListener);
        }
    }

    /**
     * Called by the recycler for the next page, and it dispatches on visibleList.
     * DASHBOARD_LIST_SELECTIVE has no case, so a load-more request while the preview section is
     * showing does nothing.
     */
    @Override
    public void onLoadMore() {
        switch (visibleList) {
            case GeneralConstants.DASHBOARD_LIST_POPULAR:
                getAllPopularBooks();
                break;
            case GeneralConstants.DASHBOARD_LIST_NEW:
                getAllNewBooks();
                break;
            case GeneralConstants.DASHBOARD_LIST_SEARCH:
                getSearchBooks(textSearch);
                break;
            case GeneralConstants.DASHBOARD_LIST_ALL:
                getAllBooksFromServer();
                break;
        }
    }

    /**
     * The chosen category is stored globally at once, and the grid switch follows the same
     * interstitial-then-256-ms pattern as the "more" links in free builds.
     */
    @Override
    public void onCategorySelected(final CategoryObject categoryObject) {
        ApplicationController.getInstance().setCategoryObject(categoryObject);
        if (BuildConfig.IS_FREE) {
            InterstitialAdManager.getInstance().showInterstitialAd();
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    proceedOnAdClosedForCategories(categoryObject);
                }
            }, 256L);

        } else {
            proceedOnAdClosedForCategories(categoryObject);
        }

    }

    /**
     * Builds the language list from a JSON array, skipping non-object elements, and puts an "All
     * languages" entry with id 0 at position 0. It then installs a new adapter and scrolls to the
     * entry whose id matches the stored language, stopping at the first match. Worked case: a
     * stored id of 0 scrolls to position 0, the added entry, unless an element earlier in the list
     * also has id 0.
     */
    private void getAllLanguages() {
        Response.Listener successListener = new Response.Listener<JSONArray>() {
            @Override
            public void onResponse(JSONArray response) {
                Logger.getInstance().write(Logger.LogLevel.Info, "DashboardActivity", "getAllLanguages", "Success of getAllLanguages");
                ArrayList<LanguageObject> arrayList = new ArrayList<>();
                if (response != null) {
                    for (int i = 0; i < response.length(); i++) {
                        JSONObject json = response.optJSONObject(i);
                        if (json != null) {
                            LanguageObject languageObject = new LanguageObject(json.optString("name"), json.optInt("id"));
                            arrayList.add(languageObject);
                        }
                    }
                    arrayList.add(0, new LanguageObject("All languages", 0L));
                    languageAdapter = new LanguageAdapter(arrayList, context, recyclerLanguage, DashboardActivity.this);
                    recyclerLanguage.setAdapter(languageAdapter);
                    for (int i = 0; i < arrayList.size(); i++) {
                        if (arrayList.get(i).getLanguageId() == ApplicationController.getInstance().getLanguageObject().getLanguageId()) {
                            recyclerLanguage.getLayoutManager().scrollToPosition(i);
                            return;
                        }
                    }
                }
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // The dialog's recycler shows its error view. With no connection, the receiver is
                // registered; it reloads the book lists but not this dialog.
                recyclerLanguage.showErrorView();
                if (error instanceof NoConnectionError) {
                    setupConnectivityCallback();
                } else {
                    if (error.getMessage() != null) {
                        Logger.getInstance().write(Logger.LogLevel.Error, "DashboardActivity", "getAllLanguages", "Api Error Response" + error.getMessage(), error.getStackTrace());
                    } else {
                        Logger.getInstance().write(Logger.LogLevel.Error, "DashboardActivity", "getAllLanguages", "Api Error Response" + error.getMessage(), error.getStackTrace());
                    }
                    VolleyErrorHandler.getVolleyErrorType(error, context);
                    error.printStackTrace();
                }
            }
        };
        Logger.getInstance().write(Logger.LogLevel.Info, "DashboardActivity", "getAllLanguages", "Getting language list");
        recyclerLanguage.showLoadingView();
        VolleyGet.getInstance().makeJsonArrayRequestUnauthorized(Request.Method.GET, APIConstants.GET_ALL_LANGUAGES, null, successListener, errorListener);
    }

    /**
     * Checks run in this order. If the drawer is open, it is closed. If the grid is showing, the
     * view returns to the previews. If a back press is already armed, the activity exits.
     * Otherwise the flag is armed and a hint is shown. Category builds skip the first two checks
     * because their drawer is locked and the grid is their main view, so two presses within
     * GeneralConstants.BACK_PRESS always exit.
     */
    @Override
    public void onBackPressed() {
        if (!BuildConfig.IS_CATEGORY) {
            if (drawerLayout.isDrawerOpen(Gravity.START)) {
                isBackPressed = false;
                drawerLayout.closeDrawers();
            } else if (isAllBooksScreen) {
                isBackPressed = false;
                // Undoes the setFocusable(false) from a search submission so the search view can
                // take input again.
                searchView.setFocusable(true);
                setList();
                mMenuItem.collapseActionView();
                relLayAllBooks.setVisibility(View.GONE);
                scrollPopular.setVisibility(View.VISIBLE);
                isAllBooksScreen = false;
                toolbar.setTitle(getString(R.string.dashboard_title));
                // Returning from a grid also clears the stored category, and the drawer rows bind
                // again so none stays shown as chosen.
                ApplicationController.getInstance().setCategoryObject(new CategoryObject());
                navDrawerAdapter.notifyDataSetChanged();
            } else if (isBackPressed) {
                super.onBackPressed();
            } else {
                isBackPressed = true;
                // The flag is cleared after GeneralConstants.BACK_PRESS milliseconds, so a second
                // press only counts within that window.
                new Handler().postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        isBackPressed = false;
                    }
                }, GeneralConstants.BACK_PRESS);
                ToastUtils.showToastCenterShort(context, getString(R.string.dashboard_activity_press_backto_exit));
            }
        } else {
            if (isBackPressed) {
                super.onBackPressed();
            } else {
                isBackPressed = true;
                new Handler().postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        isBackPressed = false;
                    }
                }, GeneralConstants.BACK_PRESS);
                ToastUtils.showToastCenterShort(context, getString(R.string.dashboard_activity_press_backto_exit));
            }
        }
    }

    /**
     * The language is stored globally before anything reloads. Every request URL reads it at call
     * time, so the following updateLists fetches everything for the new language. The drawer label
     * is updated and the dialog dismissed, because it was opened from the drawer's language row.
     */
    @Override
    public void onLanguageSelected(LanguageObject languageObject) {
        page = 0;
        ApplicationController.getInstance().setLanguageObject(languageObject);
        txtLanguageName.setText(languageObject.getLanguageName());
        languageDialog.dismiss();
        allBooksAdapter = new AllBooksAdapter(context, new ArrayList<BookObject>(), recyclerAllBooks, DashboardActivity.this, visibleList);
        recyclerAllBooks.setAdapter(allBooksAdapter);
        updateLists();
    }

    /**
     * Resets page and both preview flags, then builds a fresh grid adapter. That adapter is not
     * attached here, because the page-0 success attaches its own. The switch decides what reloads:
     * both previews in every case, plus page 0 of the grid for ALL, POPULAR and NEW. Only the
     * SELECTIVE case shows the progress dialog, and ALL hides it. SEARCH has no case, which is why
     * setupConnectivityCallback requests search results itself.
     */
    public void updateLists() {
        page = 0;
        arePopularBooksLoaded = false;
        areNewBookLoaded = false;
        recyclerAllBooks.setupHandlers();
        allBooksAdapter = new AllBooksAdapter(context, new ArrayList<BookObject>(), recyclerAllBooks, DashboardActivity.this, visibleList);
        switch (visibleList) {
            case GeneralConstants.DASHBOARD_LIST_SELECTIVE:
                ToastUtils.showProgress(progressDashboard, false);
                isAllBooksScreen = false;
                relLayAllBooks.setVisibility(View.GONE);
                scrollPopular.setVisibility(View.VISIBLE);
                isAllBooksScreen = false;
                getAllNewBooksForDashboard();
                getAllPopularBooksForDashboard();
                break;
            case GeneralConstants.DASHBOARD_LIST_ALL:
                ToastUtils.hideProgress(progressDashboard);
                recyclerAllBooks.showLoadingView();
                getAllBooksFromServer();
                getAllNewBooksForDashboard();
                getAllPopularBooksForDashboard();
                break;
            case GeneralConstants.DASHBOARD_LIST_POPULAR:
                recyclerAllBooks.showLoadingView();
                getAllPopularBooks();
                getAllNewBooksForDashboard();
                getAllPopularBooksForDashboard();
                break;
            case GeneralConstants.DASHBOARD_LIST_NEW:
                recyclerAllBooks.showLoadingView();
                getAllNewBooks();
                getAllNewBooksForDashboard();
                getAllPopularBooksForDashboard();
                break;
        }
    }

    /**
     * Paged search results with the same page handling as the other grids. The query goes through
     * URLEncoder with UTF-8, so characters such as spaces and ampersands cannot break the query
     * string. For example, "war & peace" becomes war+%26+peace. UTF-8 is a charset every Java
     * platform must support, so the catch is not expected to run.
     */
    private void getSearchBooks(String textSearch) {
        Response.Listener successListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Logger.getInstance().write(Logger.LogLevel.Info, "DashboardActivity", "getSearchBooks", "Success of getSearchBooks" + page);
                int currentIndex = response.optInt("currentIndex");
                String totalPage = response.optString("totalPage");
                String totalRecords = response.optString("totalRecords");
                ArrayList<BookObject> books = parseListOfBooks(response);
                if (currentIndex == 0) {
                    allBooksAdapter = new AllBooksAdapter(context, new ArrayList<BookObject>(), recyclerAllBooks, DashboardActivity.this, GeneralConstants.DASHBOARD_LIST_SEARCH);
                }
                if (currentIndex >= page) {
                    isAllBooksScreen = true;
                    allBooksAdapter.setLoaded();
                    if (books.size() > 0) {
                        allBooksAdapter.addItems(books, GeneralConstants.DASHBOARD_LIST_SEARCH);
                        if (books.size() < pageSize) {
                            allBooksAdapter.stopLoading("");
                        }
                    } else {
                        if (allBooksAdapter != null && allBooksAdapter.getItemCount() == 1) {
                            allBooksAdapter.addItems(new ArrayList<BookObject>(), GeneralConstants.DASHBOARD_LIST_SEARCH);
                        }
                        allBooksAdapter.stopLoading("");
                    }
                    if (recyclerAllBooks.getAdapter() == null || page == 0) {
                        recyclerAllBooks.setAdapter(allBooksAdapter);
                    }
                }
                page = currentIndex + 1;
            }
        };
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (page == 0) {
                    recyclerAllBooks.showErrorView();
                } else {
                    allBooksAdapter.showError("", null, new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            allBooksAdapter.resetError();
                            // The retry reads the field textSearch, which the submit handler set
                            // to the same query, instead of the parameter.
                            getSearchBooks(DashboardActivity.this.textSearch);
                        }
                    });
                }
                if (error instanceof NoConnectionError) {
                    setupConnectivityCallback();
                } else {
                    if (error.getMessage() != null) {
                        Logger.getInstance().write(Logger.LogLevel.Error, "DashboardActivity", "getSearchBooks", "error Response" + error.getMessage(), error.getStackTrace());
                    } else {
                        Logger.getInstance().write(Logger.LogLevel.Error, "DashboardActivity", "getSearchBooks", "error Response" + error.getMessage(), error.getStackTrace());
                    }
                }
            }
        };
        try {
            Logger.getInstance().write(Logger.LogLevel.Info, "DashboardActivity", "getSearchBooks", "Getting searched books");
            VolleyGet.getInstance().makeJsonObjectRequestUnauthorized(Request.Method.GET, APIConstants.DASHBOARD_SEARCH + "/?PageIndex=" + page + "&PageLength=" + pageSize + "&ColumnName=ID&Ascending=false&LanguageId=" + ApplicationController.getInstance().getLanguageObject().getLanguageId() + "&filter=" + URLEncoder.encode(textSearch, "UTF-8"), null, successListener, errorListener);
        } catch (UnsupportedEncodingException e) {
            Logger.getInstance().write(Logger.LogLevel.Error, "DashboardActivity", "getSearchBooks", e.getMessage(), e.getStackTrace());
        }
    }

    /**
     * Posts {EmailId, Description}, built from the current form fields without trimming, as an
     * authorized request where only the status code is read. Both outcomes clear isClickedFeedback
     * and hide the progress bar. Only success toasts and dismisses the dialog, so after a failure
     * the form stays open for another try.
     */
    public void sendFeedback() {
        Response.Listener successListener = new Response.Listener<Integer>() {
            @Override
            public void onResponse(Integer response) {
                Logger.getInstance().write(Logger.LogLevel.Info, "DashboardActivity", "sendFeedback", "Success of sendFeedback");
                isClickedFeedback = false;
                progressFeedback.setVisibility(View.GONE);
                ToastUtils.showToastCenterShort(context, getString(R.string.feedback_sent));
                dialogFeedback.dismiss();
            }
        };
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                isClickedFeedback = false;
                progressFeedback.setVisibility(View.GONE);
                if (error.getMessage() != null) {
                    Logger.getInstance().write(Logger.LogLevel.Error, "DashboardActivity", "sendFeedback", "Api Error Response" + error.getMessage(), error.getStackTrace());
                } else {
                    Logger.getInstance().write(Logger.LogLevel.Error, "DashboardActivity", "sendFeedback", "Api Error Response" + error.getMessage(), error.getStackTrace());
                }
                VolleyErrorHandler.getVolleyErrorType(error, context);
                error.printStackTrace();
            }
        };
        JSONObject feedbackJson = new JSONObject();
        try {
            feedbackJson.put("EmailId", etxtEmail.getText().toString());
            feedbackJson.put("Description", etxtFeedback.getText().toString());
        } catch (JSONException e) {
            Logger.getInstance().write(Logger.LogLevel.Error, "DashboardActivity", "sendFeedback", e.getMessage(), e.getStackTrace());
            e.printStackTrace();
        }
        Logger.getInstance().write(Logger.LogLevel.Info, "DashboardActivity", "sendFeedback", "Sending feedback");
        VolleyGet.getInstance().makeStatusCodeRequestAuthorized(Request.Method.POST, APIConstants.SEND_FEEDBACK, feedbackJson.toString(), successListener, errorListener);
    }

    /**
     * getCurrentFocus returns null when no view has focus. The exception that follows is caught
     * and logged, and the keyboard is left as it is.
     */
    public void hideKeyboard() {
        try {
            InputMethodManager inputManager = (InputMethodManager)
                    getSystemService(Context.INPUT_METHOD_SERVICE);
            inputManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        } catch (Exception e) {
            e.printStackTrace();
            Logger.getInstance().write(Logger.LogLevel.Error, "DashboardActivity", "hideKeyboard", e.getMessage(), e.getStackTrace());
        }
    }

    /**
     * At most one receiver is registered at a time, because of the null check. It listens for
     * connectivity changes and ignores them while the device is still offline. Once online it
     * reloads, unregisters itself and clears the field, so a later no-connection failure can
     * register a new one. onStop unregisters it if it is still pending.
     */
    private void setupConnectivityCallback() {
        if (broadcastReceiver == null) {
            Logger.getInstance().write(Logger.LogLevel.Info, "DashboardActivity", "setupConnectivityCallback", "Registering broadcast receiver");
            IntentFilter connectivityFilter = new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE");
            broadcastReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    if (DeviceUtils.isOnline(context)) {
                        updateLists();
                        // updateLists has no case for search, so search results are requested here
                        // separately after the reload.
                        if (visibleList == GeneralConstants.DASHBOARD_LIST_SEARCH) {
                            getSearchBooks(textSearch);
                        }
                        unregisterReceiver(broadcastReceiver);
                        broadcastReceiver = null;
                    }
                }
            };
            registerReceiver(broadcastReceiver, connectivityFilter);
        }
    }

    @Override
    protected void onStop() {
        Logger.getInstance().write(Logger.LogLevel.Info, "DashboardActivity", "onStop", "Unregistered broadcast receiver");
        // The receiver is registered on this activity's context and is removed here, so no
        // receiver stays registered while the activity is stopped. A no-connection failure after
        // restart registers it again.
        if (broadcastReceiver != null) {
            unregisterReceiver(broadcastReceiver);
            broadcastReceiver = null;
        }
        super.onStop();
    }

    // shows the dashboard once both the popular and the new books requests have finished
    private void countLoadedList() {
        // Each preview response, success or failure, adds one. On reaching 2 the dashboard is made
        // visible and the counter goes back to 0 for the next pair that updateLists starts. Worked
        // case: popular succeeds, so the count is 1; new fails, so the count is 2, the dashboard
        // becomes visible and the count returns to 0.
        loadedListCount++;
        if (loadedListCount == 2) {
            relLayDashboard.setVisibility(View.VISIBLE);
            loadedListCount = 0;
        }
    }

    /**
     * Switches to the new-books grid. It resets page, sets the empty-list texts, builds a fresh
     * adapter, shows the loading view and requests page 0 before swapping the views and the title.
     * The adapter that ends up on screen is the one the page-0 success creates and attaches.
     */
    private void proceedOnAdClosedForNewBooks() {
        isAllBooksScreen = true;
        page = 0;
        visibleList = GeneralConstants.DASHBOARD_LIST_NEW;
        recyclerAllBooks.setEmptyLayoutData(getString(R.string.all_books_empty_title_books), getString(R.string.all_books_empty_desc_books), null);
        recyclerAllBooks.setupHandlers();
        allBooksAdapter = new AllBooksAdapter(context, new ArrayList<BookObject>(), recyclerAllBooks, DashboardActivity.this, GeneralConstants.DASHBOARD_LIST_NEW);
        recyclerAllBooks.showLoadingView();
        getAllNewBooks();
        scrollPopular.setVisibility(View.GONE);
        relLayAllBooks.setVisibility(View.VISIBLE);
        toolbar.setTitle(getString(R.string.dashboard_activity_new_books));
    }

    /**
     * Same switch as for new books, but for the popular grid, its request and its title.
     */
    private void proceedOnAdClosedForPopularBooks() {
        isAllBooksScreen = true;
        page = 0;
        visibleList = GeneralConstants.DASHBOARD_LIST_POPULAR;
        recyclerAllBooks.setEmptyLayoutData(getString(R.string.all_books_empty_title_books), getString(R.string.all_books_empty_desc_books), null);
        recyclerAllBooks.setupHandlers();
        allBooksAdapter = new AllBooksAdapter(context, new ArrayList<BookObject>(), recyclerAllBooks, DashboardActivity.this, GeneralConstants.DASHBOARD_LIST_POPULAR);
        recyclerAllBooks.showLoadingView();
        getAllPopularBooks();
        scrollPopular.setVisibility(View.GONE);
        relLayAllBooks.setVisibility(View.VISIBLE);
        toolbar.setTitle(getString(R.string.dashboard_activity_popular_books));
    }

    /**
     * Switches to one category's grid. The drawer is closed, page is reset, and the category id is
     * narrowed to int into categoryId before getAllBooksFromServer reads it for the URL. The
     * toolbar shows the category name.
     */
    private void proceedOnAdClosedForCategories(final CategoryObject categoryObject) {
        isAllBooksScreen = true;
        drawerLayout.closeDrawers();
        page = 0;
        visibleList = GeneralConstants.DASHBOARD_LIST_ALL;
        recyclerAllBooks.setEmptyLayoutData(getString(R.string.all_books_empty_title_books), getString(R.string.all_books_empty_desc_books), null);
        recyclerAllBooks.setupHandlers();
        allBooksAdapter = new AllBooksAdapter(context, new ArrayList<BookObject>(), recyclerAllBooks, DashboardActivity.this, GeneralConstants.DASHBOARD_LIST_ALL);
        categoryId = (int) categoryObject.getId();
        recyclerAllBooks.showLoadingView();
        getAllBooksFromServer();
        scrollPopular.setVisibility(View.GONE);
        relLayAllBooks.setVisibility(View.VISIBLE);
        toolbar.setTitle(categoryObject.getCategoryName());
    }

    /**
     * Each element of "data" is an object whose "bookDetails" holds most book fields, while
     * "isPurchased" sits on the outer object. A missing "data" array gives an empty list, and
     * non-object elements are skipped. org.json's optDouble gives NaN for a missing number, so
     * price and final price can be NaN. The final price is read from "discount" and the discount
     * from "discountPercentage".
     */
    private ArrayList<BookObject> parseListOfBooks(JSONObject response) {
        JSONArray dataArray = response.optJSONArray("data");
        ArrayList<BookObject> books = new ArrayList<>();
        if (dataArray != null) {
            for (int i = 0; i < dataArray.length(); i++) {
                JSONObject dataObject = dataArray.optJSONObject(i);
                if (dataObject != null) {
                    JSONObject bookDetails = dataObject.optJSONObject("bookDetails");
                    BookObject bookObject = new BookObject();
                    bookObject.setBookName(bookDetails.optString("name"));
                    bookObject.setAuthorName(bookDetails.optString("authorName"));
                    bookObject.setIsbn(bookDetails.optString("isbn"));
                    bookObject.setPrice(bookDetails.optDouble("price"));
                    bookObject.setBookImage(bookDetails.optString("coverPhotoLink"));
                    bookObject.setPreviewLink(bookDetails.optString("previewLink"));
                    bookObject.setAffiliatedLink(bookDetails.optString("affiliatedLink"));
                    bookObject.setBookId(bookDetails.optLong("id"));
                    bookObject.setDescription(bookDetails.optString("description"));
                    bookObject.setDiscount(bookDetails.optString("discountPercentage"));
                    bookObject.setFinalPrice(bookDetails.optDouble("discount"));
                    bookObject.setNarratedBy(bookDetails.optString("narratedBy"));
                    bookObject.setDuration(bookDetails.optString("duration"));
                    bookObject.setVersion(bookDetails.optInt("version"));
                    bookObject.setPurchased(dataObject.optBoolean("isPurchased"));
                    bookObject.setAffiliatedIconServerUrl(bookDetails.optString("affiliateIconPath"));
                    bookObject.setAffiliatedLinkText(bookDetails.optString("affiliateText"));
                    // bookTypeId 1 marks a book as public domain; any other value, including a
                    // missing one (which optInt reads as 0), marks it as not public domain.
                    if (bookDetails.optInt("bookTypeId") == 1) {
                        bookObject.setPublicDomain(true);
                    } else {
                        bookObject.setPublicDomain(false);
                    }
                    books.add(bookObject);
                }
            }
        }
        return books;
    }

    private void makeRequestForPlayerLink() {
        Response.Listener successListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Logger.getInstance().write(Logger.LogLevel.Info, "DashboardActivity", "makeRequestForPlayerLink", "Success of makeRequestForPlayerLink");
                String link = response.optString("link");
                String linkText = response.optString("text");
                if (link == null || link.equalsIgnoreCase("null") || link.isEmpty() || linkText == null || linkText.equalsIgnoreCase("null") || linkText.isEmpty()) {
                    SharedPreferenceManager.getInstance().setPlayerLinkText(context, "");
                    SharedPreferenceManager.getInstance().setPlayerLink(context, "");
                } else {
                    if (!link.startsWith("https://") && !link.startsWith("http://")) {
                        SharedPreferenceManager.getInstance().setPlayerLink(context, "http://" + link);
                    } else {
                        SharedPreferenceManager.getInstance().setPlayerLink(context, link);
                    }
                    SharedPreferenceManager.getInstance().setPlayerLinkText(context, linkText);
                }
            }
        };
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Both branches log the same way. VolleyErrorHandler then handles the error, and
                // shared preferences keep whatever link was stored before.
                if (error.getMessage() != null) {
                    Logger.getInstance().write(Logger.LogLevel.Error, "DashboardActivity", "makeRequestForPlayerLink", "error Response" + error.getMessage(), error.getStackTrace());
                } else {
                    Logger.getInstance().write(Logger.LogLevel.Error, "DashboardActivity", "makeRequestForPlayerLink", "error Response" + error.getMessage(), error.getStackTrace());
                }
                VolleyErrorHandler.getVolleyErrorType(error, context);
            }
        };
        Logger.getInstance().write(Logger.LogLevel.Info, "DashboardActivity", "makeRequestForPlayerLink", "Getting book details");
        VolleyGet.getInstance().makeJsonObjectRequestUnauthorized(Request.Method.GET, APIConstants.PLAYER_DYNAMIC_LINK, null, successListener, errorListener);
    }
}
