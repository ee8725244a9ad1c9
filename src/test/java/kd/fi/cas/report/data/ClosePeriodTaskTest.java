/*
 * Runs ClosePeriodTask end to end against saved cas_finalcheckout rows and the module cache. run
 * builds the closeInfo JSON the task parses, executes the task, and decodes the JSON list of
 * Base64 results left in its custom data under closeresult. The tests expect one result per
 * org_period entry in input order and a cas_closerecord row per closed org. They also expect a
 * cache entry and a gl_closestate row for the org that has no book. A failed checkout or a held
 * org lock must give a failed result, not an exception. The static helpers and CACHE are shared
 * with the report test.
 */
package kd.fi.cas.report.data;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.argThat;
import static org.mockito.Mockito.mockStatic;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.mockito.MockedStatic;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.DataEntitySerializer;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dlock.DLock;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.log.LogServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.JSONUtils;
import kd.fi.cas.cache.CacheHelper;
import kd.fi.cas.cache.CacheModule;
import kd.fi.cas.cache.DistributeCache;
import kd.fi.cas.consts.closeperiod.ClosePeriodResultInfo;

class ClosePeriodTaskTest {

    /**
     * The report test imports this field, so fixtures there and here write through the same module
     * wrapper.
     */
    static final DistributeCache CACHE = CacheHelper.getDistributeCache(CacheModule.periodClose);

    /** Saves a closable cas_finalcheckout row. */
    static void book(long id, long org, long period) {
        DynamicObject row = BusinessDataServiceHelper.newDynamicObject("cas_finalcheckout");
        row.set("id", id);
        row.set("org", org);
        row.set("period", period);
        row.set("checkoutstatus", "1");
        SaveServiceHelper.save(new DynamicObject[]{row});
    }

    /** Check-item entries from triples of checkitem, checkstate and message. */
    static DynamicObjectCollection entries(String... items) {
        DynamicObjectCollection entries = BusinessDataServiceHelper.newDynamicObject("bd_closecheckitem").getDynamicObjectCollection("entryentity");
        // Reads the arguments three at a time; a count not divisible by three throws
        // ArrayIndexOutOfBoundsException on the last partial triple. Every entry gets the same
        // fixed menuid.
        for (int i = 0; i < items.length; i += 3) {
            DynamicObject entry = new DynamicObject(entries.getDynamicObjectType());
            entry.set("checkitem", items[i]);
            entry.set("checkstate", items[i + 1]);
            entry.set("message", items[i + 2]);
            entry.set("menuid", "/cas/menu");
            entries.add(entry);
        }
        return entries;
    }

    /** Caches check items as the platform's close checks leave them. */
    static void cacheCheckItems(String requestId, long org, String... items) {
        DynamicObject checkItem = BusinessDataServiceHelper.newDynamicObject("bd_closecheckitem");
        checkItem.getDynamicObjectCollection("entryentity").addAll(entries(items));
        // The key is request and org with a trailing underscore and no period. The task's own key
        // checked below also carries the period.
        CACHE.put("CLOSE_PERIOD." + requestId + "_" + org + "_", DataEntitySerializer.serializerToString(checkItem));
    }

    private static List<ClosePeriodResultInfo> run(String requestId, String... entries) throws Exception {
        ClosePeriodTask task = new ClosePeriodTask();
        Map<String, Object> param = new HashMap<>();
        // The entries become a JSON array; for example, run("t1", "101_6", "201_8") gives
        // orgAndBookType ["101_6","201_8"].
        param.put("closeInfo", "{\"requestId\":\"" + requestId + "\",\"formId\":\"cas_finalcheckout\",\"orgAndBookType\":"
                + JSONUtils.toString(List.of(entries)) + "}");
        task.execute(RequestContext.get(), param);
        // closeresult is a JSON list of strings, each a Base64-serialized ClosePeriodResultInfo.
        List<String> results = JSONUtils.cast((String) task.getCustomdata().get("closeresult"), List.class);
        return results.stream().map(r -> SerializationUtils.<ClosePeriodResultInfo>deSerializeFromBase64(r)).collect(Collectors.toList());
    }

    private static DynamicObjectCollection query(String entity, String fields, String orgField, long org) {
        return QueryServiceHelper.query(entity, fields, new QFilter(orgField, "=", org).toArray());
    }

    @Test
    void closesTheEntryWithABookAndFailsTheOneWithout() throws Exception {
        book(9101, 101, 5);
        cacheCheckItems("t1", 101, "suggest", "0", "only a hint");

        // Org 101 has a booked period 5 while its entry names 6. Org 201 has no book at all.
        List<ClosePeriodResultInfo> results = run("t1", "101_6", "201_8");

        assertEquals(List.of(101L, 201L), results.stream().map(ClosePeriodResultInfo::getOrg).collect(Collectors.toList()));
        assertTrue(results.get(0).isSuccess());
        assertFalse(results.get(1).isSuccess());
        DynamicObjectCollection records = query("cas_closerecord", "status, endtime, period", "org", 101);
        assertEquals(1, records.size());
        assertEquals("success", records.get(0).getString("status"));
        // The record takes period 5 from the saved checkout row, not the 6 given in the entry.
        assertEquals(5L, records.get(0).getLong("period"));
        assertTrue(records.get(0).getLong("endtime") > 0);
        // Org 201 fails, yet the test expects a cache entry under request_org_period and a
        // gl_closestate row at period 8 for it.
        assertNotNull(CACHE.get("CLOSE_PERIOD.t1_201_8"));
        assertEquals(8L, query("gl_closestate", "period", "company", 201).get(0).getLong("period"));

        // A second run for 201_8 must leave a single gl_closestate row for that company, still at
        // period 8.
        run("t1", "201_8");
        DynamicObjectCollection states = query("gl_closestate", "period, closestate", "company", 201);
        assertEquals(1, states.size());
        assertEquals(8L, states.get(0).getLong("period"));
    }

    @Test
    void failedCheckoutOrLockedOrgGivesAFailedResultAndAnAppLog() throws Exception {
        book(9102, 102, 5);
        book(9103, 103, 5);
        // Holds the lock under the key the test expects the task to take for org 103, so closing
        // 103 must fail. The finally block releases it for later tests.
        DLock held = DLock.create("fi/cas/closeperiod/103-0");
        held.tryLock();
        try (MockedStatic<OperationServiceHelper> operation = mockStatic(OperationServiceHelper.class);
             MockedStatic<LogServiceHelper> logs = mockStatic(LogServiceHelper.class)) {
            // Every operation call returns a failed result, so org 102 fails at checkout rather
            // than by lock.
            operation.when(() -> OperationServiceHelper.executeOperate(any(), any(), any(), any()))
                    .thenReturn(new OperationResult(false, new ArrayList<>(), "period is locked"));

            List<ClosePeriodResultInfo> results = run("t2", "102_6", "103_6");
            assertEquals(2, results.size());
            assertFalse(results.get(0).isSuccess() || results.get(1).isSuccess());

            // Two failed orgs are expected to give one addBatchLog call carrying two entries.
            logs.verify(() -> LogServiceHelper.addBatchLog(argThat(list -> list.size() == 2)));
        } finally {
            held.unlock();
        }
        // Checked after the mocks close: failed org 102 still got a record, with status fail.
        assertEquals("fail", query("cas_closerecord", "status", "org", 102).get(0).getString("status"));
    }

    @Test
    void closeInfoThatIsNotJsonThrows() {
        Map<String, Object> param = Map.of("closeInfo", "not json");
        // Malformed closeInfo is expected to surface as the platform's KDException.
        assertThrows(KDException.class, () -> new ClosePeriodTask().execute(RequestContext.get(), param));
    }
}
