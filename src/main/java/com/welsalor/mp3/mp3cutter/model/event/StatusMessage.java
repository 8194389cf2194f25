/*
 * Carries a success flag and a message. AudioCutter and AudioMerger post one on the EventBus with
 * the output file name as the message: false on failure and true on success. The constructor takes
 * the flag first, which is the reverse of the field order.
 */
package com.welsalor.mp3.mp3cutter.model.event;

public class StatusMessage {
    String message;
    boolean success;

    public StatusMessage(boolean success, String message) {
        this.success = success;
        this.message = message;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }
}
