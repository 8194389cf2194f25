/*
 * Wraps a list of ThemeItem objects. The same list reference is stored and returned, so changes
 * made through getItems reach everyone holding it.
 */
package com.welsalor.mp3.mp3cutter.model.event;

import com.welsalor.mp3.mp3cutter.model.ThemeItem;

import java.util.ArrayList;

public class ItemListHolder {
    ArrayList<ThemeItem> items;

    public ItemListHolder(ArrayList<ThemeItem> items) {
        this.items = items;
    }

    public ArrayList<ThemeItem> getItems() {
        return items;
    }

    public void setItems(ArrayList<ThemeItem> items) {
        this.items = items;
    }
}
