package com.seltalor.downloader.Model;

/**
 * One file to download: where it comes from and where it is written. Starts as not downloaded.
 */
public class DownloadObject {
    private long id;
    private String sourceUrl;
    private String destinationPath;
    private boolean downloaded = false;

    public DownloadObject(long id, String sourceUrl, String destinationPath) {
        this.id = id;
        this.sourceUrl = sourceUrl;
        this.destinationPath = destinationPath;
    }

    public long getId() {
        return id;
    }

    public String getSourceUrl() {
        return sourceUrl;
    }

    public String getDestinationPath() {
        return destinationPath;
    }

    public boolean getDownloaded() {
        return downloaded;
    }

    public void setDownloaded(boolean downloaded) {
        this.downloaded = downloaded;
    }
}
