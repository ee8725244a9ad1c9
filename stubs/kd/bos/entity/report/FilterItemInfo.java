/* Stand-in for the platform's filter item (not its code): a column, a compare type ("=", "!=", "in", "like") and a value. */
package kd.bos.entity.report;

public class FilterItemInfo {
    private final String propName;
    private final String compareType;
    private final Object value;

    /** Host side. */
    public FilterItemInfo(String propName, String compareType, Object value) {
        this.propName = propName;
        this.compareType = compareType;
        this.value = value;
    }

    public String getPropName() {
        return propName;
    }

    public String getCompareType() {
        return compareType;
    }

    public Object getValue() {
        return value;
    }
}
