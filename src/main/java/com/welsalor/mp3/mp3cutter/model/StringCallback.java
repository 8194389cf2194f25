/*
 * Delivers a result string together with a separate message string.
 */
package com.welsalor.mp3.mp3cutter.model;

public interface StringCallback {
    void onResult(String result, String msg);
}
