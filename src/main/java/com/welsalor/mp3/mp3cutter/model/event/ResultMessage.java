/*
 * Carries a success flag and a message, the same pair as StatusMessage. It is a separate class, so
 * code that dispatches by type, such as EventBus subscribers, treats the two apart.
 */
package com.welsalor.mp3.mp3cutter.model.event;

public class ResultMessage {
    boolean success;
    String message;

    public ResultMessage(boolean success, String message){
        this.success = success;
        this.message = message;
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
