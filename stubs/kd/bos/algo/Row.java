/* Stand-in for the platform's data-set row (not its code). */
package kd.bos.algo;

public class Row {
    final RowMeta meta;
    final Object[] values;

    Row(RowMeta meta, Object[] values) {
        this.meta = meta;
        this.values = values;
    }

    /** Host side: the value of a field. */
    public Object get(String name) {
        return values[meta.getFieldIndex(name)];
    }

    public Long getLong(String name) {
        Object v = get(name);
        return v instanceof Number ? ((Number) v).longValue() : v == null ? null : Long.valueOf(v.toString());
    }
}
