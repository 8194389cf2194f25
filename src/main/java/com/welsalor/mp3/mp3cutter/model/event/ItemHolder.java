/*
 * Wraps one ThemeItem in a distinct type; the item can be replaced later through setItem.
 */
package com.welsalor.mp3.mp3cutter.model.event;

import com.welsalor.mp3.mp3cutter.model.ThemeItem;

public class ItemHolder {
    ThemeItem item;

    public ItemHolder(ThemeItem item) {
        this.item = item;
    }

    public ThemeItem getItem() {
        return item;
    }

    public void setItem(ThemeItem item) {
        this.item = item;
    }
}
