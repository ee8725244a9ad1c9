package kd.fi.cas.report.helper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.Tuple;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.orm.query.QFilter;

public class ReportHelper {

    /**
     * 表头过滤转换为 QFilter：one per item whose column is a key of columns, on the mapped field,
     * with the item's compare type and its value converted to the mapped type. Items of other
     * columns are skipped.
     */
    public static List<QFilter> tableHeadFilter2QFilters(List<FilterItemInfo> items, Map<String, Tuple<String, Class<?>>> columns) {
        List<QFilter> filters = new ArrayList<>();
        for (FilterItemInfo item : items) {
            Tuple<String, Class<?>> column = columns.get(item.getPropName());
            if (column != null) {
                filters.add(new QFilter(column.item1, item.getCompareType(), convert(item.getValue(), column.item2)));
            }
        }
        return filters;
    }

    /**
     * Converts a value to the type through the type's valueOf(String), e.g. "5" to 5L for Long.
     */
    private static Object convert(Object value, Class<?> type) {
        if (value == null || type.isInstance(value)) {
            return value;
        }
        if (type == String.class) {
            return value.toString();
        }
        try {
            return type.getMethod("valueOf", String.class).invoke(null, value.toString());
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("cannot convert " + value + " to " + type.getName(), e);
        }
    }
}
