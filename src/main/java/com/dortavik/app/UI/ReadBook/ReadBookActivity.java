/*
 * Shows a purchased book one chapter per page, taking the book from the intent extra "BookObject"
 * and its chapters from the local database by the book's server id. A ViewPager holds one fragment
 * per chapter. Two page listeners react to each page selection: one saves the chapter index as the
 * book's reading chapter, and the other moves a progress bar. On start the pager reopens at the
 * saved chapter. A dialog lists the chapters, and picking one jumps the pager there, which in turn
 * saves the position and updates the progress bar.
 */
package com.dortavik.app.UI.ReadBook;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.Window;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.dortavik.app.Business.Service.MediaPlaybackServiceManager;
import com.dortavik.app.Model.CustomObjects.ChapterObject;
import com.dortavik.app.Model.CustomObjects.PurchasedBookObject;
import com.dortavik.app.Model.DatabaseAccess.ChaptersDataManager;
import com.dortavik.app.Model.DatabaseAccess.PurchasedBooksDataManager;
import com.dortavik.app.R;
import com.dortavik.app.UI.Player.ChapterAdapter;
import com.dortavik.app.UI.Player.ChapterCallback;
import com.calbetra.logger.Business.Logger;
import com.calbetra.recyclerextended.RecyclerViewExtended;

import java.util.ArrayList;

public class ReadBookActivity extends AppCompatActivity {
    /**
     * The previous and current page indexes give the direction of the last page move, which
     * handleError uses. They start at -1 and 0, so until a page is selected the move counts as
     * forward.
     */
    int prevPage=-1;
    int currPage=0;
    private ViewPager viewPager;
    private PurchasedBookObject purchasedBookObject;
    private Context context;
    private ProgressBar progressIndicator;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.read_book_activity);
        context = this;
        viewPager = findViewById(R.id.view_pager);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                prevPage=currPage;
                currPage=position;
                // Every page change, whether by swipe, dialog pick or the initial jump, is saved
                // at once, so the saved chapter always follows the visible page.
                PurchasedBooksDataManager.getInstance().updateReadingChapter(context,purchasedBookObject.getServerId(),position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }

        });
        // The progress bar must be found before loadTabs runs, since loadTabs sets its maximum.
        progressIndicator = findViewById(R.id.progressReadChapter);
        purchasedBookObject = new PurchasedBookObject();
        purchasedBookObject = (PurchasedBookObject) getIntent().getSerializableExtra("BookObject");
        setTitle(purchasedBookObject.getBookName());
        ArrayList<ChapterObject> chapterList = ChaptersDataManager.getInstance().getChaptersByBook(context, purchasedBookObject.getServerId());
        // The adapter has to be set before the setCurrentItem call below, or that jump would have
        // no pages to move to.
        loadTabs(chapterList);
        purchasedBookObject.setChapterList(chapterList);
        viewPager.setCurrentItem(PurchasedBooksDataManager.getInstance().getReadingChapterOfBook(context, purchasedBookObject.getServerId()));
        // Progress is one-based. With 10 chapters and saved index 2, the bar shows 3 of 10.
        progressIndicator.setProgress(viewPager.getCurrentItem() + 1);
    }

    /**
     * When the page at the given position is the visible one, moves off it in the direction of the
     * last move, turning back at either end. With 5 pages, prevPage 2 and currPage 3, a failure at
     * 3 goes to 4, while a failure at 4 goes back to 3. If prevPage equals currPage, the page
     * stays where it is.
     */
    protected void handleError(int position) {
        if(position == viewPager.getCurrentItem()) {
            if (prevPage < currPage) {
                if (viewPager.getCurrentItem() < viewPager.getAdapter().getCount() - 1) {
                    viewPager.setCurrentItem(viewPager.getCurrentItem() + 1);
                } else {
                    viewPager.setCurrentItem(viewPager.getCurrentItem() - 1);
                }
            } else if(prevPage>currPage){
                if (viewPager.getCurrentItem() > 0) {
                    viewPager.setCurrentItem(viewPager.getCurrentItem() - 1);
                } else {
                    viewPager.setCurrentItem(viewPager.getCurrentItem() + 1);
                }
            }
            }
    }


    @Override
    public void onBackPressed() {
        finish();
    }


    /**
     * Builds a new BookFragment for each requested position and passes it that chapter under
     * "Object" and its index under "Position". The chapter count is the page count.
     */
    class BookPagerAdapter extends FragmentStatePagerAdapter {
        private ArrayList<ChapterObject> chapterList;
        private Context context;

        public BookPagerAdapter(Context context, FragmentManager fm, ArrayList<ChapterObject> chapterList) {
            super(fm);
            this.context = context;
            this.chapterList = chapterList;
        }


        @Override
        public Fragment getItem(int position) {


            BookFragment bookFragment = new BookFragment();
            Logger.getInstance().write(Logger.LogLevel.Info, "ReadBookActivity", "getItem", "Putting data in bundle");
            Bundle passingData = new Bundle();
            passingData.putSerializable("Object", chapterList.get(position));
            passingData.putInt("Position", position);
            bookFragment.setArguments(passingData);
            return (bookFragment);
        }

        @Override
        public int getCount() {
            return chapterList.size();
        }


    }

    /**
     * Attaches the pager adapter and sets the bar's maximum to the chapter count. It also adds the
     * second page listener, the one that keeps the bar at the selected index plus one.
     */
    private void loadTabs(ArrayList<ChapterObject> chapterList) {

        FragmentManager fragmentManager = getSupportFragmentManager();
        BookPagerAdapter pagerAdapter = new BookPagerAdapter(context, fragmentManager, chapterList);
        viewPager.setAdapter(pagerAdapter);
        progressIndicator.setMax(chapterList.size());
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                progressIndicator.setProgress(position + 1);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if (item.getItemId() == android.R.id.home) {
            finish();
            return (true);
        }

        if (item.getItemId() == R.id.chapters) {
            displayChaptersDialog();
            return (true);
        }


        return super.onOptionsItemSelected(item);
    }

    /**
     * Opens an untitled dialog with the book's chapter list. The list is scrolled to the saved
     * reading chapter, which is also passed to the adapter.
     */
    private void displayChaptersDialog() {
        MediaPlaybackServiceManager.getInstance().getCurrentBook(context);
        final Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.chapter_dialog);
        RecyclerViewExtended recyclerChapters = dialog.findViewById(R.id.recyclerExtChapterList);
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(context);
        recyclerChapters.setLayoutManager(layoutManager);
        recyclerChapters.setupHandlers();
        // Reading the saved chapter gives the same index as the visible page, because every page
        // selection is saved.
        int currentChapterPosition=PurchasedBooksDataManager.getInstance().getReadingChapterOfBook(context,purchasedBookObject.getServerId());
        recyclerChapters.setAdapter(new ChapterAdapter(context, purchasedBookObject.getChapterList(),currentChapterPosition , recyclerChapters, new ChapterCallback() {
            @Override
            public void onChapterSelected(int position,ChapterObject chapter) {
                dialog.dismiss();
                // This selection also fires the page listeners, so the new chapter is saved and
                // the progress bar is updated.
                viewPager.setCurrentItem(position);
            }
        }));
        recyclerChapters.getLayoutManager().scrollToPosition(currentChapterPosition);
        dialog.show();

    }


}
