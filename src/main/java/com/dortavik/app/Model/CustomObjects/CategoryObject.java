package com.dortavik.app.Model.CustomObjects;

import java.io.Serializable;

/**
 * A book category. The no-arg object, id -1, stands for "no category".
 */
public class CategoryObject implements Serializable {

    private long id;
    private String categoryName;

    public CategoryObject() {
        id = -1;
        categoryName = "";
    }

    public CategoryObject(long id, String categoryName) {
        this.id = id;
        this.categoryName = categoryName;
    }

    public long getId() {
        return id;
    }

    public String getCategoryName() {
        return categoryName;
    }
}
