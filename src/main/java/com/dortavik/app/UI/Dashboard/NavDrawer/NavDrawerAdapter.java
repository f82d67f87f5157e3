/*
 * Shows the navigation drawer's categories as text rows and reports a tapped category through
 * CategoryCallback. Each row keeps its CategoryObject as the text view's tag; the click listener
 * reads it back, passes it on, then rebinds the whole list. Binding compares each category's id
 * with the category held by the ApplicationController singleton to choose highlighted or plain
 * colours.
 */
package com.dortavik.app.UI.Dashboard.NavDrawer;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.dortavik.app.Business.ApplicationController;
import com.dortavik.app.Model.CustomObjects.CategoryObject;
import com.dortavik.app.R;
import com.calbetra.recyclerextended.RecyclerViewExtended;

import java.util.List;

public class NavDrawerAdapter extends RecyclerView.Adapter<NavDrawerAdapter.ViewHolder> {

    private List<CategoryObject> categoryList;
    private Context context;

    private CategoryCallback categoryCallback;


    public NavDrawerAdapter(List<CategoryObject> categoryList, Context context,
                            RecyclerViewExtended recyclerView, CategoryCallback categoryCallback) {
        this.categoryList = categoryList;
        this.context = context;
        this.categoryCallback = categoryCallback;
    }


    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.nav_drawer_cell, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        CategoryObject categoryObject = categoryList.get(position);
        holder.txtCategoryName.setText(categoryObject.getCategoryName());

        // Stored on the view so the click handler gets the item currently bound to this recycled
        // holder rather than a stale one.
        holder.txtCategoryName.setTag(categoryObject);

        holder.txtCategoryName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CategoryObject category = (CategoryObject) v.getTag();
                categoryCallback.onCategorySelected(category);
                // Rebinds every row after the callback returns, so each row's highlight is
                // recomputed against whatever category the controller holds at that point.
                notifyDataSetChanged();
            }
        });

        // E.g. if the controller's category id is 5, the row with id 5 gets the dark background
        // and white text, and every other row gets white with black. The background goes on the
        // row's LinearLayout rather than the text view, so the whole cell is coloured.
        if (ApplicationController.getInstance().getCategoryObject().getId() == categoryObject.getId()) {
            holder.linLayCategory.setBackgroundColor(ContextCompat.getColor(context, R.color.colorPrimaryDark));
            holder.txtCategoryName.setTextColor(ContextCompat.getColor(context, R.color.white));
        } else {
            holder.linLayCategory.setBackgroundColor(ContextCompat.getColor(context, R.color.white));
            holder.txtCategoryName.setTextColor(ContextCompat.getColor(context, R.color.black));
        }
    }

    @Override
    public int getItemCount() {
        return categoryList.size();
    }


    /**
     * Looks up the text view and enclosing layout once per created holder, so binding does not
     * search the view tree again.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        TextView txtCategoryName;
        LinearLayout linLayCategory;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            txtCategoryName = itemView.findViewById(R.id.txtNavDrawerItems);
            linLayCategory = itemView.findViewById(R.id.linLayCategoryCell);
        }
    }
}
