/*
 * A Serializable chapter record: local and server ids, the owning book's server id, name, summary,
 * local path and download URL, three int counters and a downloaded flag. Both constructors leave
 * every String non-null and every number at zero.
 */
package com.dortavik.app.Model.CustomObjects;

import java.io.Serializable;

public class ChapterObject implements Serializable {

    /**
     * All fields are primitives or Strings, so the whole object serializes without further work.
     */
    private long id, serverId, bookServerId;
    private String chapterName, summary, localUrl, downloadUrl;
    private int order, version, chapterPosition;
    private boolean isDownloaded;

    public ChapterObject() {
        id = 0;
        serverId = 0;
        bookServerId = 0;
        chapterName = "";
        summary = "";
        localUrl = "";
        downloadUrl = "";
        order = 0;
        version = 0;
        chapterPosition = 0;
        isDownloaded = false;
    }

    /**
     * Calls this() first so every other field gets its default before the server id and name are
     * set.
     */
    public ChapterObject(long serverId, String chapterName) {
        this();
        this.serverId = serverId;
        this.chapterName = chapterName;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getServerId() {
        return serverId;
    }

    public void setServerId(long serverId) {
        this.serverId = serverId;
    }

    public long getBookServerId() {
        return bookServerId;
    }

    public void setBookServerId(long bookServerId) {
        this.bookServerId = bookServerId;
    }

    public String getChapterName() {
        return chapterName;
    }

    public void setChapterName(String chapterName) {
        this.chapterName = chapterName;
    }

    public String getSummary() {
        return summary;
    }

    public void setSummary(String summary) {
        this.summary = summary;
    }

    public String getLocalUrl() {
        return localUrl;
    }

    public void setLocalUrl(String localUrl) {
        this.localUrl = localUrl;
    }

    public String getDownloadUrl() {
        return downloadUrl;
    }

    public void setDownloadUrl(String downloadUrl) {
        this.downloadUrl = downloadUrl;
    }

    public int getOrder() {
        return order;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    public int getVersion() {
        return version;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    public int getChapterPosition() {
        return chapterPosition;
    }

    public void setChapterPosition(int chapterPosition) {
        this.chapterPosition = chapterPosition;
    }

    public boolean isDownloaded() {
        return isDownloaded;
    }

    /**
     * The setter name differs from the field; the flag is read through isDownloaded().
     */
    public void setDownloaded(boolean downloaded) {
        isDownloaded = downloaded;
    }
}
