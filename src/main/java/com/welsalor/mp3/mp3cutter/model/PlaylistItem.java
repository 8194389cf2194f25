/*
 * Holds a playlist entry's position, name and path in mutable fields with plain accessors. The
 * fields are package-private, so other classes in this package can also set them directly.
 */
package com.welsalor.mp3.mp3cutter.model;

public class PlaylistItem {
    int position;
    String name, path;

    public PlaylistItem(int position, String name, String path) {
        this.position = position;
        this.name = name;
        this.path = path;
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }
}
