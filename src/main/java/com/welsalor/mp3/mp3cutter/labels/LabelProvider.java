/*
 * Supplies a display string for a given integer state.
 */
package com.welsalor.mp3.mp3cutter.labels;

public interface LabelProvider {
    String getLabel(int state);
}
