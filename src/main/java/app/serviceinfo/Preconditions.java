/*
 * Assertion helpers for the service info code, in three flavours per check kind. Condition
 * variants evaluate a lambda, Value variants take a boolean that is already computed, and Lazy
 * variants also build the message from a Supplier only on failure. Each failed check names its
 * kind (invariant, pre-condition or post-condition) in the logged prefix. warnIf only logs at
 * warning level and never throws. Because a failed check may just log, a caller that must stop on
 * bad input still needs its own return.
 */
package app.serviceinfo;

import androidx.core.util.Supplier;

import com.quavatro.ingkee.logger.IKLog;

/**
 * 类似Google Guava的Preconditions类。
 *
 * 检查失败时：标志为true则抛出AssertionError，否则只记录日志。
 */

class Preconditions {

    /**
     * The condition is evaluated once, and the message supplier runs only when it fails, so an
     * expensive message costs nothing on success.
     */
    static void checkInvariantLazy(Condition condition, Supplier<String> message) {
        if (isDebugMode()) {
            if (!condition.isSatisfied()) {
                throw new AssertionError(message.get());
            }
        } else {
            if (!condition.isSatisfied()) {
                IKLog.e("ServiceInfo", "INVARIANT ERROR: " + message.get());
            }
        }
    }

    /**
     * The message is a String.format pattern, formatted with args only on failure; any
     * concatenation a caller does to build the pattern still happens on every call.
     */
    static void checkInvariantValue(boolean condition, String message, Object... args) {
        if (isDebugMode()) {
            if (!condition) {
                throw new AssertionError(String.format(message, args));
            }
        } else {
            if (!condition) {
                IKLog.e("ServiceInfo", "INVARIANT ERROR: " + String.format(message, args));
            }
        }
    }

    static void checkPrecondition(Condition condition, String message, Object... args) {
        if (isDebugMode()) {
            if (!condition.isSatisfied()) {
                throw new AssertionError(String.format(message, args));
            }
        } else {
            if (!condition.isSatisfied()) {
                IKLog.e("ServiceInfo", "PRE-CONDITION ERROR: " + String.format(message, args));
            }
        }
    }

    static void checkPreconditionValue(boolean condition, String message, Object... args) {
        if (isDebugMode()) {
            if (!condition) {
                throw new AssertionError(String.format(message, args));
            }
        } else {
            if (!condition) {
                IKLog.e("ServiceInfo", "PRE-CONDITION ERROR: " + String.format(message, args));
            }
        }
    }

    static void checkPreconditionLazy(Condition condition, Supplier<String> message) {
        if (isDebugMode()) {
            if (!condition.isSatisfied()) {
                throw new AssertionError(message.get());
            }
        } else {
            if (!condition.isSatisfied()) {
                IKLog.e("ServiceInfo", "PRE-CONDITION ERROR: " + message.get());
            }
        }
    }

    static void checkPostcondition(Condition condition, String message, Object... args) {
        if (isDebugMode()) {
            if (!condition.isSatisfied()) {
                throw new AssertionError(String.format(message, args));
            }
        } else {
            if (!condition.isSatisfied()) {
                IKLog.e("ServiceInfo", "POST-CONDITION ERROR: " + String.format(message, args));
            }
        }
    }

    static void checkPostconditionValue(boolean condition, String message, Object... args) {
        if (isDebugMode()) {
            if (!condition) {
                throw new AssertionError(String.format(message, args));
            }
        } else {
            if (!condition) {
                IKLog.e("ServiceInfo", "POST-CONDITION ERROR: " + String.format(message, args));
            }
        }
    }

    /**
     * Unlike the other Lazy variants, the condition here is a plain boolean; only the message is
     * deferred.
     */
    static void checkPostconditionLazy(boolean condition, Supplier<String> message) {
        if (isDebugMode()) {
            if (!condition) {
                throw new AssertionError(message.get());
            }
        } else {
            if (!condition) {
                IKLog.e("ServiceInfo", "POST-CONDITION ERROR: " + message.get());
            }
        }
    }

    /**
     * Logs when the condition is true, the opposite sense to the checks above, and ignores debug
     * mode.
     */
    static void warnIf(boolean condition, String message, Object... args) {
        if (condition) {
            IKLog.w("ServiceInfo", "WARN: " + String.format(message, args));
        }
    }

    /**
     * Strict mode follows the manager's debug-mode flag; while false, every failed check only
     * logs and execution continues past it.
     */
    private static boolean isDebugMode() {
        // Read on every check, so each check follows whatever the manager's flag is at that
        // moment.
        return ServiceInfoManager.getInstance().isDebugMode();
    }

    /**
     * A single-method interface, so callers can pass a lambda that the check runs exactly once.
     */
    interface Condition {

        boolean isSatisfied();
    }
}
