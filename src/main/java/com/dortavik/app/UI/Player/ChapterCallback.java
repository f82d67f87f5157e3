/*
 * Receives a tapped chapter's adapter position and its ChapterObject from ChapterAdapter.
 */
package com.dortavik.app.UI.Player;

import com.dortavik.app.Model.CustomObjects.ChapterObject;

public interface ChapterCallback {
    void onChapterSelected(int position, ChapterObject chapterObject);
}
