/*
 * Carries a list of categories and a list of articles together; both are null until their setters
 * run, and the getters return the stored lists themselves, not copies.
 */
package com.teltarel.rxpharmacy.model;

import java.util.ArrayList;

public class ContentBundle {

    private ArrayList<Category> categories;
    private ArrayList<Article> articles;

    public ArrayList<Category> getCategories() {
        return categories;
    }

    public void setCategories(ArrayList<Category> categories) {
        this.categories = categories;
    }

    public ArrayList<Article> getArticles() {
        return articles;
    }

    public void setArticles(ArrayList<Article> articles) {
        this.articles = articles;
    }

}
