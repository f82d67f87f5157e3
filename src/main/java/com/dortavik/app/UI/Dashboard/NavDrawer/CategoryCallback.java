/*
 * Lets the navigation drawer report which category the user tapped.
 */
package com.dortavik.app.UI.Dashboard.NavDrawer;

import com.dortavik.app.Model.CustomObjects.CategoryObject;

public interface CategoryCallback {
    void onCategorySelected(CategoryObject categoryObject);
}
