/*
 * An immutable pair of display name and id. ApplicationController starts with id 0 and the label
 * "Filter By Language".
 */
package com.dortavik.app.Model.CustomObjects;

public class LanguageObject {

    private String languageName;
    private long languageId;

    public LanguageObject(String languageName, long languageId) {
        this.languageName = languageName;
        this.languageId = languageId;
    }

    public String getLanguageName() {
        return languageName;
    }

    public long getLanguageId() {
        return languageId;
    }
}
