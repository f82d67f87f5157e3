/*
 * Holds an owned book as kept on the device: local and server ids, server and local image paths,
 * decryption key, local and server versions, download state, current chapter, chapter list and
 * affiliate details. The no-argument constructor starts every field empty or zero. The other
 * constructor copies the fields it shares with a BookObject and leaves local-only ones empty.
 * Unlike in BookObject, hasValidAffiliatedDetails here requires a local icon path instead of the
 * server icon URL.
 */
package com.dortavik.app.Model.CustomObjects;

import java.io.Serializable;
import java.util.ArrayList;

public class PurchasedBookObject implements Serializable {

    /**
     * id starts at 0 in both constructors, and only setId changes it. When the object is built
     * from a BookObject, serverId matches that book's bookId.
     */
    private long id, serverId;
    private String bookName, authorName, isbn, serverImageUrl, localImageUrl, duration,
            narrator, description, decryptionKey, timeStamp;
    private String  affiliatedLink, affiliatedIconServerUrl, affiliatedLinkText, affiliatedIconLocalUrl;
    /**
     * These are boxed Integers, so the setters accept null. Unboxing a null from getVersion or
     * getServerVersion into an int throws NullPointerException. Both constructors set non-null
     * values.
     */
    private Integer version, serverVersion;
    /**
     * Starts at 0. setCurrentChapter stores any value without checking it against chapterList.
     */
    private long currentChapter;
    private boolean isUpdated, isDownloaded, isDownloadInProgress, isPublic;

    /**
     * Never null after either constructor. However, setChapterList stores the given reference and
     * getChapterList returns the live list, so changes made through either side show up in this
     * object.
     */
    private ArrayList<ChapterObject> chapterList;

    public PurchasedBookObject() {
        id = 0;
        serverId = 0;
        bookName = "";
        authorName = "";
        isbn = "";
        serverImageUrl = "";
        localImageUrl = "";
        duration = "";
        narrator = "";
        description = "";
        decryptionKey = "";
        timeStamp = "";

        affiliatedLink = "";
        affiliatedIconServerUrl = "";
        affiliatedLinkText = "";
        affiliatedIconLocalUrl = "";

        version = 0;
        serverVersion = 0;
        currentChapter = 0;
        isUpdated = false;
        isDownloaded = false;
        isDownloadInProgress = false;
        isPublic = false;
        chapterList = new ArrayList<>();
    }

    /**
     * Copies only identity, text, version and public-domain fields; price, category and preview
     * link do not carry over. version is set to 0 while serverVersion takes the book's version.
     * For example, a book at version 3 yields version 0 and serverVersion 3.
     */
    public PurchasedBookObject(BookObject bookObject) {
        id = 0;
        serverId = bookObject.getBookId();
        bookName = bookObject.getBookName();
        authorName = bookObject.getAuthorName();
        isbn = bookObject.getIsbn();
        serverImageUrl = bookObject.getBookImage();
        duration = bookObject.getDuration();
        narrator = bookObject.getNarratedBy();
        description = bookObject.getDescription();
        version = 0;
        serverVersion = bookObject.getVersion();
        currentChapter = 0;
        isUpdated = false;
        isDownloaded = false;
        isDownloadInProgress = false;
        isPublic = bookObject.isPublicDomain();
        chapterList = new ArrayList<>();
        localImageUrl = "";
        decryptionKey = "";
        timeStamp = "";

        // Going through the setters reapplies normalization. BookObject's values are already
        // normalized, so a "null" there stays "null" and prefixed URLs are unchanged. The link
        // text is copied as given.
        setAffiliatedLink(bookObject.getAffiliatedLink());
        setAffiliatedIconServerUrl(bookObject.getAffiliatedIconServerUrl());
        setAffiliatedLinkText(bookObject.getAffiliatedLinkText());
        // Left empty, so hasValidAffiliatedDetails is false until setAffiliatedIconLocalUrl stores
        // a real path.
        affiliatedIconLocalUrl = "";
    }

    public long getId() {
        return id;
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

    public String getBookName() {
        return bookName;
    }

    public void setBookName(String bookName) {
        this.bookName = bookName;
    }

    public String getAuthorName() {
        return authorName;
    }

    public void setAuthorName(String authorName) {
        this.authorName = authorName;
    }

    public String getIsbn() {
        return isbn;
    }

    public void setIsbn(String isbn) {
        this.isbn = isbn;
    }

    public String getServerImageUrl() {
        return serverImageUrl;
    }

    public void setServerImageUrl(String serverImageUrl) {
        this.serverImageUrl = serverImageUrl;
    }

    public String getLocalImageUrl() {
        return localImageUrl;
    }

    public void setLocalImageUrl(String localImageUrl) {
        this.localImageUrl = localImageUrl;
    }

    public String getDuration() {
        return duration;
    }

    public void setDuration(String duration) {
        this.duration = duration;
    }

    public String getNarrator() {
        return narrator;
    }

    public void setNarrator(String narrator) {
        this.narrator = narrator;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getDecryptionKey() {
        return decryptionKey;
    }

    public void setDecryptionKey(String decryptionKey) {
        this.decryptionKey = decryptionKey;
    }

    public Integer getVersion() {
        return version;
    }

    public void setVersion(Integer version) {
        this.version = version;
    }

    public boolean isUpdated() {
        return isUpdated;
    }

    public void setUpdated(boolean updated) {
        isUpdated = updated;
    }

    public boolean isDownloaded() {
        return isDownloaded;
    }

    public void setDownloaded(boolean downloaded) {
        isDownloaded = downloaded;
    }

    public boolean isPublic() {
        return isPublic;
    }

    public void setPublic(boolean isPublic) {
        this.isPublic = isPublic;
    }

    public ArrayList<ChapterObject> getChapterList() {
        return chapterList;
    }

    public void setChapterList(ArrayList<ChapterObject> chapterList) {
        this.chapterList = chapterList;
    }

    public String getTimeStamp() {
        return timeStamp;
    }

    public void setTimeStamp(String timeStamp) {
        this.timeStamp = timeStamp;
    }

    public long getCurrentChapter() {
        return currentChapter;
    }

    public void setCurrentChapter(long currentChapter) {
        this.currentChapter = currentChapter;
    }

    public Integer getServerVersion() {
        return serverVersion;
    }

    public void setServerVersion(Integer serverVersion) {
        this.serverVersion = serverVersion;
    }

    public boolean isDownloadInProgress() {
        return isDownloadInProgress;
    }

    public void setDownloadInProgress(boolean downloadInProgress) {
        isDownloadInProgress = downloadInProgress;
    }

    public String getAffiliatedLink() {
        return affiliatedLink;
    }

    public void setAffiliatedLink(String affiliatedLink) {
        if(affiliatedLink != null && !affiliatedLink.equalsIgnoreCase("null") && !affiliatedLink.isEmpty()) {
            if (!affiliatedLink.startsWith("https://") && !affiliatedLink.startsWith("http://"))
                this.affiliatedLink = "http://" + affiliatedLink;
            else
                this.affiliatedLink = affiliatedLink;
        } else
            this.affiliatedLink = "null";
    }

    public String getAffiliatedIconServerUrl() {
        return affiliatedIconServerUrl;
    }

    /**
     * Normalized like setAffiliatedLink. hasValidAffiliatedDetails does not check this server URL.
     */
    public void setAffiliatedIconServerUrl(String affiliatedIconServerUrl) {
        if(affiliatedIconServerUrl != null && !affiliatedIconServerUrl.equalsIgnoreCase("null") && !affiliatedIconServerUrl.isEmpty()) {
            if (!affiliatedIconServerUrl.startsWith("https://") && !affiliatedIconServerUrl.startsWith("http://"))
                this.affiliatedIconServerUrl = "http://" + affiliatedIconServerUrl;
            else
                this.affiliatedIconServerUrl = affiliatedIconServerUrl;
        } else
            this.affiliatedIconServerUrl = "null";
    }

    public String getAffiliatedLinkText() {
        return affiliatedLinkText;
    }

    public void setAffiliatedLinkText(String affiliatedLinkText) {
        this.affiliatedLinkText = affiliatedLinkText;
    }

    public String getAffiliatedIconLocalUrl() {
        return affiliatedIconLocalUrl;
    }

    /**
     * Missing values become "" here, not "null" as in the URL setters. No scheme is added; the
     * value is kept as given. For example, "NULL" is stored as "".
     */
    public void setAffiliatedIconLocalUrl(String affiliatedIconLocalUrl) {
        if(affiliatedIconLocalUrl != null && !affiliatedIconLocalUrl.equalsIgnoreCase("null") && !affiliatedIconLocalUrl.isEmpty())
            this.affiliatedIconLocalUrl = affiliatedIconLocalUrl;
        else
            this.affiliatedIconLocalUrl = "";
    }

    /**
     * True only when the link, the local icon path and the link text are each non-null, non-empty
     * and not "null" in any casing. The server icon URL plays no part. A book just copied from a
     * BookObject fails this check until a local icon path is set.
     */
    public boolean hasValidAffiliatedDetails(){
        return  affiliatedLink != null && !affiliatedLink.equalsIgnoreCase("null") && !affiliatedLink.isEmpty() &&
                affiliatedIconLocalUrl != null && !affiliatedIconLocalUrl.equalsIgnoreCase("null") && !affiliatedIconLocalUrl.isEmpty() &&
                affiliatedLinkText != null && !affiliatedLinkText.equalsIgnoreCase("null") && !affiliatedLinkText.isEmpty();
    }
}
