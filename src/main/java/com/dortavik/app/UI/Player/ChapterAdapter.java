/*
 * RecyclerView adapter that lists chapter names, highlights one row fixed at construction and
 * reports taps through ChapterCallback.
 */
package com.dortavik.app.UI.Player;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.dortavik.app.Model.CustomObjects.ChapterObject;
import com.dortavik.app.R;
import com.calbetra.recyclerextended.RecyclerViewExtended;

import java.util.ArrayList;

public class ChapterAdapter extends RecyclerView.Adapter<ChapterAdapter.ViewHolder> {

    private Context context;
    /**
     * The list reference passed in is stored as is, so changes the caller makes to it are seen by
     * getItemCount and binding.
     */
    private ArrayList<ChapterObject> chapterList;
    /**
     * Assigned only in the constructor; onBindViewHolder compares each position against it.
     */
    private int selectedPosition;
    private ChapterCallback chapterCallback;

    public class ViewHolder extends RecyclerView.ViewHolder {

        TextView txtChapterName;

        public ViewHolder(View view) {
            super(view);
            this.txtChapterName = view.findViewById(R.id.txtChapterName);
        }
    }

    public ChapterAdapter(Context context, ArrayList<ChapterObject> chapterList, int selectedPosition, RecyclerViewExtended recyclerView, ChapterCallback callback) {
        this.context = context;
        this.chapterList = chapterList;
        this.chapterCallback = callback;
        this.selectedPosition = selectedPosition;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(context).inflate(R.layout.chapter_cell, parent, false);

        return new ViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {

        final ChapterObject chapterObject = chapterList.get(position);

        holder.txtChapterName.setText(chapterObject.getChapterName());
        // The position is stored as a tag, and the click reads the chapter back through it. The
        // callback gets both the bound position and that chapter, which match at bind time.
        holder.txtChapterName.setTag(position);

        holder.txtChapterName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                chapterCallback.onChapterSelected(position,chapterList.get((int) view.getTag()));
            }
        });

        // Both branches set background and text colour. Holders are recycled, so without the else
        // branch a reused highlighted row would keep its highlight.
        if (position == selectedPosition) {
            holder.txtChapterName.setBackgroundColor(ContextCompat.getColor(context, R.color.colorPlayBackGround));
            holder.txtChapterName.setTextColor(ContextCompat.getColor(context,R.color.white));
        } else {
            holder.txtChapterName.setBackgroundColor(ContextCompat.getColor(context, R.color.white));
            holder.txtChapterName.setTextColor(ContextCompat.getColor(context,R.color.black));
        }
    }

    @Override
    public int getItemCount() {
        return chapterList.size();
    }
}
