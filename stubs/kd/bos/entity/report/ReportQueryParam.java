/* Stand-in for the platform's report query parameter (not its code). */
package kd.bos.entity.report;

import java.util.Map;

public class ReportQueryParam {
    private final FilterInfo filter;
    private final Map<String, Object> customParam;

    /** Host side. */
    public ReportQueryParam(FilterInfo filter, Map<String, Object> customParam) {
        this.filter = filter;
        this.customParam = customParam;
    }

    public FilterInfo getFilter() {
        return filter;
    }

    public Map<String, Object> getCustomParam() {
        return customParam;
    }
}
