/* Stand-in for the platform's row helpers (not its code). */
package kd.bos.algo;

public class RowUtil {
    public static Row persist(Row row) {
        return new Row(row.meta, row.values.clone());
    }

    public static Object[] toArray(Row row) {
        return row.values.clone();
    }
}
