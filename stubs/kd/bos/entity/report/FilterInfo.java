/* Stand-in for the platform's report filter (not its code): the filter panel's values and the table-header filters. */
package kd.bos.entity.report;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public class FilterInfo {
    private final Map<String, Object> values = new HashMap<>();
    private final List<FilterItemInfo> tableHeadFilterItems = new ArrayList<>();

    /** Host side: sets a filter panel value. */
    public void addFilterItem(String key, Object value) {
        values.put(key, value);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String key) {
        return (DynamicObjectCollection) values.get(key);
    }

    public DynamicObject getDynamicObject(String key) {
        return (DynamicObject) values.get(key);
    }

    /** The host adds the table-header filters to this list. */
    public List<FilterItemInfo> getTableHeadFilterItems() {
        return tableHeadFilterItems;
    }
}
