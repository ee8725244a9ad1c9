/* Stand-in for the platform's close-check item result (not its code). */
package kd.bos.ext.fi.operation.closeperiod.result;

public class CloseCheckItemResult {
    private final String checkItem;
    private final String checkState;
    private final String message;

    public CloseCheckItemResult(String checkItem, String checkState, String message) {
        this.checkItem = checkItem;
        this.checkState = checkState;
        this.message = message;
    }

    public String getCheckItem() {
        return checkItem;
    }

    public String getCheckState() {
        return checkState;
    }

    public String getMessage() {
        return message;
    }
}
