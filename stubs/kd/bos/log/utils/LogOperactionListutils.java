/* Stand-in for the platform's row-layout helper (not its code). */
package kd.bos.log.utils;

import java.util.Arrays;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;

public class LogOperactionListutils {
    public static RowMeta rowMetaAddField(RowMeta meta, String name, DataType type) {
        Field[] fields = Arrays.copyOf(meta.getFields(), meta.getFields().length + 1);
        fields[fields.length - 1] = new Field(name, type);
        return new RowMeta(fields);
    }
}
