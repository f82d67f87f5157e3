/*
 * Displays a list of languages as tappable text rows, one per LanguageObject in the supplied list.
 * Each bound row stores its LanguageObject as the text view's tag, and a tap hands that object to
 * the LanguageCallback. Rows whose id matches the language held by the ApplicationController
 * singleton are drawn highlighted; the rest are drawn plain.
 */
package com.dortavik.app.UI.Dashboard.Language;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.dortavik.app.Business.ApplicationController;
import com.dortavik.app.Model.CustomObjects.LanguageObject;
import com.dortavik.app.R;
import com.calbetra.recyclerextended.RecyclerViewExtended;

import java.util.ArrayList;

public class LanguageAdapter extends RecyclerView.Adapter<LanguageAdapter.ViewHolder> {

    private ArrayList<LanguageObject> languageObjectList;
    private Context context;
    private LanguageCallback languageCallback;


    public LanguageAdapter(ArrayList<LanguageObject> languageObjectList, Context context,
                           RecyclerViewExtended recyclerView, LanguageCallback languageCallback) {
        // The list is kept by reference, not copied, so later edits by the caller are what
        // getItemCount and onBindViewHolder see once the adapter is notified.
        this.languageObjectList = languageObjectList;
        this.context = context;
        this.languageCallback = languageCallback;
    }


    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.language_cell, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        LanguageObject language = languageObjectList.get(position);
        holder.txtLanguageName.setText(language.getLanguageName());
        // The tag ties the view to its current item, because recycled holders get rebound to other
        // positions; the listener reads the tag back instead of capturing a position.
        holder.txtLanguageName.setTag(language);

        holder.txtLanguageName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LanguageObject languageObject = (LanguageObject) v.getTag();
                languageCallback.onLanguageSelected(languageObject);
            }
        });

        // The highlight is decided only at bind time from the controller's current language, with
        // ids compared by ==; e.g. with current id 3, only the row with id 3 gets the play
        // background and white text. Both branches set both colours because a recycled view may
        // still carry the other state.
        if (ApplicationController.getInstance().getLanguageObject().getLanguageId() == language.getLanguageId()) {
            holder.txtLanguageName.setBackgroundColor(ContextCompat.getColor(context, R.color.colorPlayBackGround));
            holder.txtLanguageName.setTextColor(ContextCompat.getColor(context, R.color.white));
        } else {
            holder.txtLanguageName.setBackgroundColor(ContextCompat.getColor(context, R.color.white));
            holder.txtLanguageName.setTextColor(ContextCompat.getColor(context, R.color.black));
        }
    }

    @Override
    public int getItemCount() {
        return languageObjectList.size();
    }


    public class ViewHolder extends RecyclerView.ViewHolder {
        TextView txtLanguageName;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            txtLanguageName = itemView.findViewById(R.id.txtLanguageName);
        }
    }
}
