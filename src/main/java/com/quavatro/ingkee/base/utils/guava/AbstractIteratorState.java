/*
 * Four states an iterator tracks: ready, not ready, done and failed.
 */
package com.quavatro.ingkee.base.utils.guava;

enum AbstractIteratorState {
    READY,

    NOT_READY,

    DONE,

    FAILED,
}
