/*
 * Holds two strings in public fields, set by the constructor but writable afterwards.
 */
package com.welsalor.mp3.mp3cutter.model;

public class StringPair {
    public String first;
    public String second;
    public StringPair(String f, String s){
        first = f;
        second = s;
    }
}
