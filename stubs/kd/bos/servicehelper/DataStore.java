/* Stand-in for the platform's database (not its code): one process-wide in-memory store of rows per entity. */
package kd.bos.servicehelper;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

public class DataStore {
    private static final Map<String, Map<String, DynamicObject>> TABLES = new ConcurrentHashMap<>();
    private static final AtomicLong IDS = new AtomicLong(1_000_000L);

    /** Rows of the entity keyed by the text of their id, in the order they were saved. */
    public static Map<String, DynamicObject> table(String entity) {
        return TABLES.computeIfAbsent(entity, k -> Collections.synchronizedMap(new LinkedHashMap<>()));
    }

    public static List<DynamicObject> select(String entity, QFilter[] filters) {
        return table(entity).values().stream().filter(row -> {
            for (QFilter f : filters) {
                if (f != null && !f.test(row::get)) {
                    return false;
                }
            }
            return true;
        }).collect(Collectors.toList());
    }

    /** Stores the row, giving it a new id when it has none. */
    public static void save(DynamicObject row) {
        if (row.getLong("id") == 0L) {
            row.set("id", IDS.incrementAndGet());
        }
        table(row.getDataEntityType().getName()).put(row.getPkValue().toString(), row);
    }
}
