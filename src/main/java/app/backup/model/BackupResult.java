package app.backup.model;

/**
 * Outcome of one backup pass: success, code (decoded packet count, or 0 on failure), error message
 * and elapsed milliseconds.
 */
public class BackupResult {

    public boolean success;

    public int code;

    public String message;

    public long costMillis;

    public BackupResult(boolean success, int code, String message, long costMillis) {
        this.success = success;
        this.code = code;
        this.message = message;
        this.costMillis = costMillis;
    }

}
