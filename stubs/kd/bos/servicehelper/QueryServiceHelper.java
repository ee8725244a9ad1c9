/* Stand-in for the platform's query service (not its code): filters the in-memory store. */
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;

public class QueryServiceHelper {
    /** Select lists are "a", "a b" or "a as b", comma-separated: pairs of field and alias. */
    private static String[][] fields(String selectFields) {
        String[] parts = selectFields.split(",");
        String[][] fields = new String[parts.length][];
        for (int i = 0; i < parts.length; i++) {
            String[] words = parts[i].trim().split("\\s+(?i:as\\s+)?");
            fields[i] = new String[]{words[0], words[words.length - 1]};
        }
        return fields;
    }

    private static List<Object[]> select(String entity, String[][] fields, QFilter[] filters) {
        List<Object[]> rows = new ArrayList<>();
        for (DynamicObject row : DataStore.select(entity, filters)) {
            Object[] values = new Object[fields.length];
            for (int i = 0; i < fields.length; i++) {
                values[i] = row.get(fields[i][0]);
            }
            rows.add(values);
        }
        return rows;
    }

    public static DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters) {
        String[][] fields = fields(selectFields);
        DynamicObjectCollection result = new DynamicObjectCollection(EntityMetadataCache.getDataEntityType(entity));
        for (Object[] values : select(entity, fields, filters)) {
            DynamicObject row = new DynamicObject(result.getDynamicObjectType());
            for (int i = 0; i < fields.length; i++) {
                row.set(fields[i][1], values[i]);
            }
            result.add(row);
        }
        return result;
    }

    public static DynamicObject queryOne(String entity, String selectFields, QFilter[] filters) {
        DynamicObjectCollection rows = query(entity, selectFields, filters);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public static DataSet queryDataSet(String algoKey, String entity, String selectFields, QFilter[] filters, String orderBy) {
        String[][] fields = fields(selectFields);
        List<Object[]> rows = select(entity, fields, filters);
        Field[] metaFields = new Field[fields.length];
        for (int i = 0; i < fields.length; i++) {
            int index = i;
            // Here a column's type comes from its first non-null value, with StringType when there
            // is none; the platform takes column types from the entity's field metadata.
            boolean number = rows.stream().map(r -> r[index]).filter(Objects::nonNull).findFirst().orElse("") instanceof Number;
            metaFields[i] = new Field(fields[i][1], number ? DataType.LongType : DataType.StringType);
        }
        DataSet ds = Algo.create(algoKey).createDataSet(rows.iterator(), new RowMeta(metaFields));
        return orderBy == null ? ds : ds.orderBy(orderBy.split("\\s*,\\s*"));
    }
}
