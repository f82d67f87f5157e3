/*
 * Lets the language list report which entry the user tapped.
 */
package com.dortavik.app.UI.Dashboard.Language;

import com.dortavik.app.Model.CustomObjects.LanguageObject;

public interface LanguageCallback {
    void onLanguageSelected(LanguageObject languageObject);
}
