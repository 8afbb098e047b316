/*
 * Unchecked exceptions for connection failures. The base takes a message, a cause or both.
 * NoNetWorkException always carries "No Network", and InvalidConnAddressException carries a
 * message chosen by the caller.
 */
package com.wellara.luban.comm.conn.core;

public class InkeConnException extends RuntimeException {
    public InkeConnException(String detailMessage) {
        super(detailMessage);
    }

    public InkeConnException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }

    public InkeConnException(Throwable cause) {
        super(cause);
    }

    public static class NoNetWorkException extends InkeConnException {
        public NoNetWorkException() {
            super("No Network");
        }
    }

    public static class InvalidConnAddressException extends InkeConnException {
        public InvalidConnAddressException(String detailMessage) {
            super(detailMessage);
        }
    }
}
