/*
 * Three lifecycle states for an asynchronous task: pending, running, finished.
 */
package com.quavatro.ingkee.base.utils.concurrent;

public enum AsyncTaskStatus {
    PENDING,

    RUNNING,

    FINISHED,
}
