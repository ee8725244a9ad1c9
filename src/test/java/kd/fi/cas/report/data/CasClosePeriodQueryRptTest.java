/*
 * Checks what the close report builds from the module cache, with two sources covered. Close
 * results cached under pageId+"closeresult" give one parent row per org, with children from the
 * check items cached under CLOSE_PERIOD.<requestId>_<org>_. Check results under
 * pageId+"checkperiod" give check statuses, and the status caption changes with the source. The
 * fixtures and CACHE come from the task test, so both classes share cache and saved data. Each
 * test uses its own page id, request id and org ids to keep data from other tests out of its
 * query.
 */
package kd.fi.cas.report.data;

import static kd.fi.cas.report.data.ClosePeriodTaskTest.CACHE;
import static kd.fi.cas.report.data.ClosePeriodTaskTest.book;
import static kd.fi.cas.report.data.ClosePeriodTaskTest.cacheCheckItems;
import static kd.fi.cas.report.data.ClosePeriodTaskTest.entries;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.util.JSONUtils;
import kd.fi.cas.consts.closeperiod.ClosePeriodResultInfo;
import kd.fi.cas.consts.closeperiod.Tuple;
import kd.fi.cas.report.helper.ReportHelper;

class CasClosePeriodQueryRptTest {

    private final CasClosePeriodQueryRpt report = new CasClosePeriodQueryRpt();

    /**
     * The org filter item periodcloseorg holds objects with a null entity type; only their id is
     * set.
     */
    private static FilterInfo orgs(long... ids) {
        FilterInfo filter = new FilterInfo();
        DynamicObjectCollection orgs = new DynamicObjectCollection(null);
        for (long id : ids) {
            DynamicObject org = new DynamicObject(null);
            org.set("id", id);
            orgs.add(org);
        }
        filter.addFilterItem("periodcloseorg", orgs);
        return filter;
    }

    /**
     * Appends one Base64 result to the JSON list under pageId+"closeresult", creating the list on
     * first use, so calls for one page accumulate. Book type 0 and period 6 are fixed.
     */
    private static void cacheCloseResults(String pageId, String requestId, long org, boolean success) throws Exception {
        ClosePeriodResultInfo info = new ClosePeriodResultInfo(org, 0L, 6L, requestId, null);
        info.setSuccess(success);
        String cached = CACHE.get(pageId + "closeresult");
        List<String> results = cached == null ? new ArrayList<>() : JSONUtils.cast(cached, List.class);
        results.add(SerializationUtils.serializeToBase64(info));
        CACHE.put(pageId + "closeresult", JSONUtils.toString(results));
    }

    /** Each row as "rowid pid isgroupnode status checkitem dealfail", in the report's order. */
    private List<String> query(String pageId, FilterInfo filter) throws Throwable {
        List<String> rows = new ArrayList<>();
        // The page id travels in the custom parameter map; the second argument is null.
        for (Row r : report.query(new ReportQueryParam(filter, Map.of("pageid", pageId)), null)) {
            rows.add(r.get("rowid") + " " + r.get("pid") + " " + r.get("isgroupnode") + " " + r.get("status") + " " + r.get("checkitem") + " " + r.get("dealfail"));
        }
        return rows;
    }

    private String statusCaption() {
        List<AbstractReportColumn> columns = List.of(new ReportColumn("checkitem", "检查项"), new ReportColumn("status", "状态"));
        // Element 1 is the status column as passed in; the tests expect getColumns to set its
        // caption from what is cached.
        return ((ReportColumn) report.getColumns(columns).get(1)).getCaption().toString();
    }

    @Test
    void closeResultsGiveParentsWithTheirCheckItems() throws Throwable {
        book(9201, 301, 5);
        book(9202, 302, 5);
        cacheCloseResults("pc", "q2", 301, true);
        cacheCloseResults("pc", "q2", 302, false);
        cacheCheckItems("q2", 301, "passed", "1", "", "todo", "0", "", "detail", "0", "see it");

        assertEquals(List.of("1111 0 1 b 查看详情 null", "1113 1111 0  todo 处理", "1114 1111 0  detail 查看详情",
                "1115 1111 0  passed 检查通过", "1112 0 0 c null null"), query("pc", orgs(301, 302)));
        assertEquals("状态", statusCaption());
    }

    @Test
    void checkResultsGiveCheckStatusesAndCaption() throws Throwable {
        book(9301, 311, 5);
        book(9302, 312, 5);
        HashMap<String, Tuple<Boolean, String>> checkPeriod = new HashMap<>();
        checkPeriod.put("311_", Tuple.create(true, null));
        checkPeriod.put("312_", Tuple.create(false, SerializationUtils.serializeToBase64(entries("unposted", "0", "two bills"))));
        // Keys are the org followed by an underscore. A passed org carries null, and a failed one
        // a Base64 entry collection.
        CACHE.put("pk" + "checkperiod", SerializationUtils.serializeToBase64(checkPeriod));

        // Passed org 311 is a plain row with status d. Failed org 312 becomes group node e, with
        // its one unposted item as child 1113.
        assertEquals(List.of("1111 0 0 d null null", "1112 0 1 e 查看详情 null", "1113 1112 0  unposted 查看详情"), query("pk", orgs(311, 312)));
        assertEquals("检查结果", statusCaption());
    }

    @Test
    void viewAllFiltersOnlyTheChildren() throws Throwable {
        book(9401, 321, 5);
        cacheCloseResults("pv", "q4", 321, true);
        cacheCheckItems("q4", 321, "passed", "1", "", "detail", "0", "see it");
        // With viewall set and a head filter on checkitem, the parent stays but only the matching
        // child remains, renumbered 1112. The parent also loses its 查看详情 link.
        CACHE.put("pv" + "viewall", "true");
        FilterInfo filter = orgs(321);
        filter.getTableHeadFilterItems().add(new FilterItemInfo("checkitem", "=", "detail"));

        assertEquals(List.of("1111 0 1 b null null", "1112 1111 0  detail 查看详情"), query("pv", filter));
    }

    @Test
    void withoutFiltersTheRequestOrgAndEveryPeriodAreShown() throws Throwable {
        book(9501, 331, 5);
        book(9502, 331, 6);
        // With no filter items, the report is expected to fall back to the request context's org
        // and list each of its booked periods, one row per period.
        RequestContext.get().setOrgId(331);

        assertEquals(List.of("1111 0 0 null null null", "1112 0 0 null null null"), query("pn", new FilterInfo()));
        FilterInfo filter = orgs(331);
        DynamicObject period = new DynamicObject(null);
        period.set("id", 6L);
        filter.addFilterItem("period", period);
        // Adding period 6 leaves only that period's row.
        assertEquals(List.of("1111 0 0 null null null"), query("pn", filter));
    }

    @Test
    void tableHeadFiltersSkipUnmappedColumnsAndConvertValues() {
        List<FilterItemInfo> items = List.of(new FilterItemInfo("status", "=", "5"), new FilterItemInfo("org", "=", "1"),
                new FilterItemInfo("checkitem", "like", 7));
        Map<String, kd.bos.dataentity.Tuple<String, Class<?>>> columns = Map.of("status", kd.bos.dataentity.Tuple.create("st", Long.class),
                "checkitem", kd.bos.dataentity.Tuple.create("ci", String.class));

        // status maps to st as Long, so "5" becomes 5. org has no mapping and is dropped.
        // checkitem maps to ci as String, so 7 becomes '7' in the like filter.
        assertEquals("[st = 5, ci like '7']", ReportHelper.tableHeadFilter2QFilters(items, columns).toString());
    }
}
