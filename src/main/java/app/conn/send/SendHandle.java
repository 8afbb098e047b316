/*
 * Handle returned by MessageSender.send; EMPTY is returned when the send produced no future.
 */
package app.conn.send;

public abstract class SendHandle {

    static final SendHandle EMPTY = new SendHandle() {
    };

    public static SendHandle of(final Runnable runnable) {
        return new SendHandle() {
        };
    }
}
