/*
 * Holds one book's data: descriptive text, list and final price, category, server id,
 * public-domain flag, purchase and version state, and affiliate details. The constructor sets
 * every String to empty and every number to zero, so getters return non-null until a setter stores
 * null. The two affiliate URL setters normalize their input, and hasValidAffiliatedDetails reads
 * those normalized values together with the link text. Being Serializable, the object can be
 * written whole only if the CategoryObject it holds is serializable as well.
 */
package com.dortavik.app.Model.CustomObjects;

import java.io.Serializable;

public class BookObject implements Serializable {

    /**
     * discount is a String, unlike the two double prices, so no numeric rule links it to price and
     * finalPrice here.
     */
    private String bookName, authorName, bookImage, isbn, bookLink, previewLink, description, duration, narratedBy, discount;
    private CategoryObject categoryObject;
    private double price, finalPrice;
    private long bookId;
    private boolean isPublicDomain;

    // Data updation params
    private boolean isPurchased;
    /**
     * version defaults to 0. PurchasedBookObject copies it as the server version of an owned book.
     */
    private int version;

    // Affiliation params
    private String affiliatedLink;
    private String affiliatedIconServerUrl;
    private String affiliatedLinkText;

    public BookObject() {
        bookName = "";
        authorName = "";
        bookImage = "";
        isbn = "";
        price = 0.0;
        bookLink = "";
        previewLink = "";
        // Starting with a fresh CategoryObject means getCategoryObject is non-null on a new
        // instance. setCategoryObject still accepts null.
        categoryObject = new CategoryObject();
        bookId = 0;
        description = "";
        discount = "";
        finalPrice = 0.0;
        isPublicDomain = false;
        narratedBy = "";
        duration = "";
        isPurchased = false;
        version = 0;

        // Affiliate fields start as "" rather than "null". hasValidAffiliatedDetails treats both
        // the same, as missing.
        affiliatedLink = "";
        affiliatedIconServerUrl = "";
        affiliatedLinkText = "";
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

    public String getBookImage() {
        return bookImage;
    }

    public void setBookImage(String bookImage) {
        this.bookImage = bookImage;
    }

    public String getIsbn() {
        return isbn;
    }

    public void setIsbn(String isbn) {
        this.isbn = isbn;
    }

    public String getBookLink() {
        return bookLink;
    }

    public void setBookLink(String bookLink) {
        this.bookLink = bookLink;
    }

    public String getPreviewLink() {
        return previewLink;
    }

    public void setPreviewLink(String previewLink) {
        this.previewLink = previewLink;
    }

    public CategoryObject getCategoryObject() {
        return categoryObject;
    }

    public void setCategoryObject(CategoryObject categoryObject) {
        this.categoryObject = categoryObject;
    }

    public long getBookId() {
        return bookId;
    }

    public void setBookId(long bookId) {
        this.bookId = bookId;
    }

    public double getPrice() {
        return price;
    }

    public void setPrice(double price) {
        this.price = price;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public double getFinalPrice() {
        return finalPrice;
    }

    public void setFinalPrice(double finalPrice) {
        this.finalPrice = finalPrice;
    }

    public String getDiscount() {
        return discount;
    }

    public void setDiscount(String discount) {
        this.discount = discount;
    }

    public boolean isPublicDomain() {
        return isPublicDomain;
    }

    public void setPublicDomain(boolean publicDomain) {
        isPublicDomain = publicDomain;
    }

    public String getNarratedBy() {
        return narratedBy;
    }

    public void setNarratedBy(String narratedBy) {
        this.narratedBy = narratedBy;
    }

    public String getDuration() {
        return duration;
    }

    public void setDuration(String duration) {
        this.duration = duration;
    }

    public boolean isPurchased() {
        return isPurchased;
    }

    public void setPurchased(boolean purchased) {
        isPurchased = purchased;
    }

    public int getVersion() {
        return version;
    }

    public void setVersion(int version) {
        this.version = version;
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

    /**
     * Stored unchanged with no normalization, so null or "" stays as given.
     * hasValidAffiliatedDetails rejects both.
     */
    public void setAffiliatedLinkText(String affiliatedLinkText) {
        this.affiliatedLinkText = affiliatedLinkText;
    }

    /**
     * True only when all three affiliate values are non-null, non-empty and not "null" in any
     * casing. For example, after setAffiliatedLink("") the link is "null", so the result is false
     * whatever the other two hold.
     */
    public boolean hasValidAffiliatedDetails(){
        return  affiliatedLink != null && !affiliatedLink.equalsIgnoreCase("null") && !affiliatedLink.isEmpty() &&
                affiliatedIconServerUrl != null && !affiliatedIconServerUrl.equalsIgnoreCase("null") && !affiliatedIconServerUrl.isEmpty() &&
                affiliatedLinkText != null && !affiliatedLinkText.equalsIgnoreCase("null") && !affiliatedLinkText.isEmpty();
    }
}
