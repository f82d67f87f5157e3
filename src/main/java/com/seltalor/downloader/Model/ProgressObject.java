/*
 * Mutable holder for one download's progress state: a long progress count, the index of the item
 * being downloaded, and flags for completion, known file length and applying immediately, each
 * read and written through plain accessors with no checks.
 */
package com.seltalor.downloader.Model;

public class ProgressObject {
    /**
     * Fields are package-private, so classes in this package can bypass the accessors; a new
     * instance starts at progress 0, index 0 and every flag false.
     */
    long progress = 0;
    int currentDownloadingIndex = 0;
    boolean isDownloadCompleted = false;
    boolean isFileLengthKnown = false;
    boolean applyImmediately = false;

    public long getProgress() {
        return this.progress;
    }

    /**
     * Stores the value as given; negative or decreasing values are accepted.
     */
    public void setProgress(long progress) {
        this.progress = progress;
    }

    public int getCurrentDownloadingIndex() {
        return this.currentDownloadingIndex;
    }

    public void setCurrentDownloadingIndex(int currentDownloadingIndex) {
        this.currentDownloadingIndex = currentDownloadingIndex;
    }

    public boolean isDownloadCompleted() {
        return this.isDownloadCompleted;
    }

    public void setDownloadCompleted(boolean downloadCompleted) {
        this.isDownloadCompleted = downloadCompleted;
    }

    public boolean isFileLengthKnown() {
        return this.isFileLengthKnown;
    }

    public void setFileLengthKnown(boolean fileLengthKnown) {
        this.isFileLengthKnown = fileLengthKnown;
    }

    public boolean isApplyImmediately() {
        return this.applyImmediately;
    }

    public void setApplyImmediately(boolean applyImmediately) {
        this.applyImmediately = applyImmediately;
    }
}
