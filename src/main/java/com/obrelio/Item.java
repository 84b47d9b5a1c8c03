package com.obrelio;

/**
 * One row of an icon list: a drawable id and its title.
 */
public class Item {
    private int image;
    private String title;

    public Item(int image, String title) {
        this.image = image;
        this.title = title;
    }

    public int getImage() {
        return image;
    }

    public String getTitle() {
        return title;
    }
}
