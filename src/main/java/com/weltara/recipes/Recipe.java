package com.weltara.recipes;

/**
 * One row of the books table. postDate holds the yyyymmdd date number stored in post_date.
 * Two recipes with the same id are equal, so a recipe loaded by id is found in the lists.
 */
public class Recipe {
    int id;
    String title;
    String content;
    String imageName;
    int favorite;
    int postDate;

    @Override
    public boolean equals(Object other) {
        return other instanceof Recipe && ((Recipe) other).id == id;
    }

    @Override
    public int hashCode() {
        return id;
    }
}
