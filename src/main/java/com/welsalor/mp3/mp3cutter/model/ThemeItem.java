/*
 * Describes one selectable entry: title, subtitle, description, tag and value strings, an int
 * style that holds a mode, an optional gradient background and a time value. The MODE constants
 * name the modes the main constructor stores in style: none, unchecked or checked. The copy
 * constructor carries over the strings and the style but not the background or the time, so a copy
 * starts with a null background and a time of 0.
 */
package com.welsalor.mp3.mp3cutter.model;

import android.graphics.drawable.GradientDrawable;

public class ThemeItem {
    private String title;
    private String description;
    private String tag;
    private String subtitle, value;
    private int style;
    private GradientDrawable background;
    private long time;

    /**
     * These are the values meant for style, but setStyle and the constructors accept any int.
     */
    public static final int MODE_NONE = 0;
    public static final int MODE_UNCHECKED = 1;
    public static final int MODE_CHECKED = 2;

    public ThemeItem(ThemeItem item){
        title = item.title;
        subtitle = item.subtitle;
        description = item.description;
        tag = item.tag;
        value = item.value;
        style = item.style;
    }

    /**
     * Style is first zeroed and then overwritten by mode, so a new item always ends with style
     * equal to mode.
     */
    public ThemeItem(String title, String subtitle, String description, String tag, String value, int mode){
        time = 0;
        style = 0;
        background = null;
        this.title = title;
        this.subtitle = subtitle;
        this.description = description;
        this.tag = tag;
        this.value = value;
        this.style = mode;
    }

    public int getStyle() {
        return style;
    }

    public GradientDrawable getBackground() {
        return background;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public void setBackground(GradientDrawable background) {
        this.background = background;
    }

    /**
     * Returns the same field as getStyle.
     */
    public int getStyleIndex() {
        return style;
    }

    public void setStyle(int style) {
        this.style = style;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getTag() {
        return tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

}
