/* Stand-in for the platform's transactions (not its code): the in-memory store has none to open. */
package kd.bos.db.tx;

public class TX {
    public static TXHandle requiresNew(String name) {
        return new TXHandle();
    }
}
