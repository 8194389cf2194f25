/*
 * Receives the outcome of a batch delete from MediaFiles.deleteFiles.
 */
package com.welsalor.mp3.mp3cutter.files;

import java.util.ArrayList;

public interface DeleteCallback {
    void onDeleteFinished(boolean isSuccess, int totalDeleted, ArrayList<String> deletedPath);
}
