package com.wellara.luban.comm.push.exception;

/**
 * Thrown, with push logging on, for a push whose channel_id is empty or names a channel the app
 * never created.
 */
public class NotificationConfigException extends RuntimeException {
    /**
     * Unchecked, so the push path throws it without declaring it.
     */
    public NotificationConfigException(String detailMessage) {
        super(detailMessage);
    }
}
