/* Stand-in for the platform's data set (not its code): rows in memory that filter, union and sort. */
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.orm.query.QFilter;

public class DataSet implements Iterable<Row> {
    private final RowMeta meta;
    private final List<Object[]> rows;

    DataSet(RowMeta meta, List<Object[]> rows) {
        this.meta = meta;
        this.rows = rows;
    }

    @Override
    public Iterator<Row> iterator() {
        // Each call iterates the held rows afresh, so one data set can be read many times here,
        // unlike the platform's, which a single pass consumes.
        return rows.stream().map(values -> new Row(meta, values)).iterator();
    }

    public RowMeta getRowMeta() {
        return meta;
    }

    public DataSet copy() {
        return new DataSet(meta, new ArrayList<>(rows));
    }

    /** Keeps the rows that match an expression such as "org=100" or a QFilter's text. */
    public DataSet filter(String expression) {
        QFilter filter = QFilter.parse(expression);
        return new DataSet(meta, rows.stream().filter(values -> filter.test(name -> values[meta.getFieldIndex(name)]))
                .collect(Collectors.toList()));
    }

    public DataSet union(DataSet other) {
        List<Object[]> all = new ArrayList<>(rows);
        all.addAll(other.rows);
        return new DataSet(meta, all);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public DataSet orderBy(String[] fields) {
        Comparator<Object[]> order = (a, b) -> 0;
        for (String field : fields) {
            int i = meta.getFieldIndex(field);
            order = order.thenComparing(values -> (Comparable) values[i], Comparator.nullsFirst(Comparator.naturalOrder()));
        }
        List<Object[]> sorted = new ArrayList<>(rows);
        sorted.sort(order);
        return new DataSet(meta, sorted);
    }
}
