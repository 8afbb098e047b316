package com.quavatro.ingkee.base.utils.concurrent;

/**
 * Lifecycle state of a task; values are only ever meant to advance from PENDING to RUNNING to
 * FINISHED.
 */
public enum AsyncTask$Status {
    PENDING,

    RUNNING,

    FINISHED,
}
