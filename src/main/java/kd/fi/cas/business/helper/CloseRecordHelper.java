/*
 * Keeps one cas_closerecord row per close attempt, keyed by org, period and start time.
 * startRecord saves the row with status running before the close runs. finishRecord then finds
 * that row by the same three values and sets end time, a success or fail status and the result
 * message. It rebuilds one entry per check item and saves the row again. Both calls must get the
 * same startTime, or finishRecord will not find the first row and will save a second one.
 */
package kd.fi.cas.business.helper;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.ext.fi.operation.closeperiod.result.CloseCheckItemResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 出纳结账记录：阶段1写入开始记录，阶段2更新结束时间、结果和检查项
 */
public class CloseRecordHelper {

    public static final String ENTITY = "cas_closerecord";

    public static final String STATUS_RUNNING = "running";

    public static final String STATUS_SUCCESS = "success";

    public static final String STATUS_FAIL = "fail";

    /**
     * 阶段1：按组织、期间和开始时间写入一条结账中的记录
     */
    public static void startRecord(Long org, long period, long startTime) {
        DynamicObject record = newRecord(org, period, startTime);
        record.set("status", STATUS_RUNNING);
        SaveServiceHelper.save(new DynamicObject[]{record});
    }

    /**
     * 阶段2：找到阶段1的记录（没有则新建），写入结束时间、结果、消息和检查项
     */
    public static void finishRecord(Long org, long period, long startTime, long endTime, OperationResult result, List<CloseCheckItemResult> checkItems) {
        // Only the id is selected because the query serves just to learn the primary key. The full
        // record is loaded afterwards so that its entry collection can be replaced.
        DynamicObject found = QueryServiceHelper.queryOne(ENTITY, "id", new QFilter("org", "=", org)
                .and("period", "=", period).and("starttime", "=", startTime).toArray());
        // With no running record (startRecord not called, or a different start time) a fresh
        // record is built, so the finish data is still saved.
        DynamicObject record = found == null ? newRecord(org, period, startTime)
                : BusinessDataServiceHelper.loadSingle(found.getPkValue(), EntityMetadataCache.getDataEntityType(ENTITY));
        record.set("endtime", endTime);
        record.set("status", result.isSuccess() ? STATUS_SUCCESS : STATUS_FAIL);
        record.set("message", result.getMessage());
        DynamicObjectCollection entries = record.getDynamicObjectCollection("entryentity");
        // Clearing first makes the entries hold only this call's items, so a repeated finish
        // replaces them rather than appending. A null list leaves them empty.
        entries.clear();
        if (checkItems != null) {
            for (CloseCheckItemResult item : checkItems) {
                DynamicObject entry = new DynamicObject(entries.getDynamicObjectType());
                entry.set("checkitem", item.getCheckItem());
                entry.set("checkstate", item.getCheckState());
                entry.set("message", item.getMessage());
                entries.add(entry);
            }
        }
        SaveServiceHelper.save(new DynamicObject[]{record});
    }

    private static DynamicObject newRecord(Long org, long period, long startTime) {
        DynamicObject record = BusinessDataServiceHelper.newDynamicObject(ENTITY);
        record.set("org", org);
        record.set("period", period);
        record.set("starttime", startTime);
        return record;
    }
}
