/*
 * Pairs a ThemeItem with an int position. The constructor takes the item first and the position
 * second, and both fields can be replaced through setters.
 */
package com.welsalor.mp3.mp3cutter.model.event;

import com.welsalor.mp3.mp3cutter.model.ThemeItem;

public class ItemPosition {
    int position;
    ThemeItem item;

    public ItemPosition(ThemeItem item, int position) {
        this.item = item;
        this.position = position;
    }

    public ThemeItem getItem() {
        return item;
    }

    public void setItem(ThemeItem item) {
        this.item = item;
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }
}
