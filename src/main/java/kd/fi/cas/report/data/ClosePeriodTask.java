/*
 * Runs period closing as a background task for a list of organisation entries, one at a time, and
 * reports one serialized result per entry back to the caller. Each entry's open book record is
 * found and a "checkout" operation is run on it under a distributed lock. The outcome is recorded
 * through CloseRecordHelper, and failures are written to the app log. When no book exists, a
 * check-item failure is cached and a close-state row is saved instead. The shared ClosePeriodInfo
 * object is changed in place on every pass, so later entries see the period and key values left by
 * earlier ones.
 */
package kd.fi.cas.report.data;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.dataentity.serialization.DataEntitySerializer;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.dlock.DLock;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.ext.fi.operation.closeperiod.result.CloseCheckItemResult;
import kd.bos.ext.fi.operation.closeperiod.result.ClosePeriodResultServiceHelper;
import kd.bos.log.api.AppLogInfo;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.MessageHandler;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.log.LogServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.JSONUtils;
import kd.fi.cas.business.helper.CloseRecordHelper;
import kd.fi.cas.cache.CacheHelper;
import kd.fi.cas.cache.CacheModule;
import kd.fi.cas.cache.DistributeCache;
import kd.fi.cas.consts.closeperiod.ClosePeriodInfo;
import kd.fi.cas.consts.closeperiod.ClosePeriodResultInfo;
import kd.fi.cas.helper.AppLogHelper;

public class ClosePeriodTask extends AbstractTask {

    private static final Log log = LogFactory.getLog(ClosePeriodTask.class);

    private static final String CUR_PERIOD = "period";

    private static final String ORG = "org";
    /**
     * Entity name of the close-state records that getCloseState queries, loads and creates.
     */
    private final String closeStateEntity = "gl_closestate";

    /**
     * Distributed cache for the period-close module; createFailInfo stores each failed entry's
     * check-item object here under "CLOSE_PERIOD." + requestId + "_" + the raw entry string.
     */
    private DistributeCache cache = CacheHelper.getDistributeCache(CacheModule.periodClose);

    @Override
    public MessageHandler getMessageHandle() {
        return null;
    }

    /**
     * 重置 requestContext
     *
     * @param closeInfo
     */
    private void resetRequestContext(ClosePeriodInfo closeInfo) {
        // Only the client and login IP are copied from the serialized context onto the current
        // one. Any decoding or cast failure is logged and swallowed, so the task then keeps the
        // context it was started with.
        try {
            String rc = closeInfo.getRequestContextStr();
            // A blank string means the caller sent no context, and the current context is left
            // untouched.
            if (StringUtils.isNotBlank(rc)) {
                RequestContext currentRC = RequestContext.get();
                RequestContext originRC = SerializationUtils.deSerializeFromBase64(rc);
                currentRC.setClient(originRC.getClient());
                currentRC.setLoginIP(originRC.getLoginIP());
            }
        } catch (Exception e) {
            log.error("resetRC error", e);
        }

    }

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> param) throws KDException {
        feedbackProgress(0, ResManager.loadKDString("正在结账", "ClosePeriodTask_0", "fi-cas-report"  /* 正在结账 */), null);
        // The "closeInfo" parameter holds the JSON of a ClosePeriodInfo; a parse error is rethrown
        // as a KDException, and a null result ends the task without sending any progress or result
        // data.
        String closeInfoJson = (String) param.get("closeInfo");
        ClosePeriodInfo closeInfo = null;
        try {
            closeInfo = JSONUtils.cast(closeInfoJson, ClosePeriodInfo.class);
        } catch (IOException e) {
            log.error(e);
            throw new KDException(new ErrorCode("", "%s"), e.getMessage(), e);
        }
        if (closeInfo == null) {
            return;
        }
        this.resetRequestContext(closeInfo);
        List<String> orgAndBookType = closeInfo.getOrgAndBookType();
        List<String> closeResult = new ArrayList<>(orgAndBookType.size());
        ArrayList<AppLogInfo> appLogInfos = new ArrayList<>();
        for (int i = 0; i < orgAndBookType.size(); i++) {
            if (isStop()) {
                stop();
            }
            // Each entry has the form "orgId_periodId", for example "100_200". That gives org 100
            // and target period 200, while the book type is always fixed at 0.
            String org2book = orgAndBookType.get(i);
            String[] sp = org2book.split("_");
            Long orgId = Long.parseLong(sp[0]);
            Long bookTypeId = 0L;
            Long periodId = Long.parseLong(sp[1]);
            closeInfo.setOrgs(Collections.singletonList(orgId));
            closeInfo.setBooktype(bookTypeId);
            QFilter filter = new QFilter(ORG, "=", orgId);
            // Only book records whose checkoutstatus is 1, 2 or 4 are taken as closable; queryOne
            // returns the first match or null.
            filter.and("checkoutstatus", "in", Arrays.asList("1", "2", "4"));
            DynamicObject bookDyn = QueryServiceHelper.queryOne(closeInfo.getFormId(), "id, period", filter.toArray());
            closeInfo.setAwaitPeriodId(periodId);
            if (bookDyn == null) {
                String[] errStr = {org2book, ResManager.loadKDString("不存在对应数据", "ClosePeriodTask_3", "fi-cas-report"/* 则提示不存在对应数据 */),
                        "0", ResManager.loadKDString("该公司在此账簿类型下不具有数据。", "ClosePeriodTask_4", "fi-cas-report"/* 则提示该公司在此账簿类型下不具有数据。 */)};
                ClosePeriodResultInfo closePeriodResultInfo = new ClosePeriodResultInfo(orgId, bookTypeId, Long.parseLong(closeInfo.getAwaitPeriodId().toString()), closeInfo.getRequestId(), closeInfo);
                this.createFailInfo(closeInfo, closePeriodResultInfo, errStr);
                closeResult.add(SerializationUtils.serializeToBase64(closePeriodResultInfo));
                continue;
            }

            // The book's current period is kept in closingPeriodId before the checkout moves it
            // forward. The start and finish records are both keyed on this pre-close period.
            closeInfo.setCurPeriodId(bookDyn.getLong(CUR_PERIOD));
            long closingPeriodId = bookDyn.getLong(CUR_PERIOD);

            // 使用 DLock 互斥锁：同一组织+账簿类型下互斥结账
            String lockKey = "fi/cas/closeperiod/" + orgId + "-" + bookTypeId;
            DLock dLock = DLock.create(lockKey);
            if (dLock.tryLock()) {
                try {
                    OperationResult result = null;

                    OperateOption opt = OperateOption.create();
                    opt.setVariableValue("reachperiod", closeInfo.getAwaitPeriodId().toString());
                    // This cache key must match the one built after the operation. The check-item
                    // results of the checkout are read back from the cache under that same key.
                    opt.setVariableValue("closeCacheKey", "CLOSE_PERIOD." + closeInfo.getRequestId() + "_" + orgId + "_");
                    opt.setVariableValue("bizapp", closeInfo.getBizapp());
                    opt.setVariableValue("booktype", closeInfo.getTypeFieldName());
                    opt.setVariableValue("manual", "true");
                    opt.setVariableValue("clientType", (String) param.get("clientType"));
                    opt.setVariableValue("clientIP", (String) param.get("clientIP"));
                    opt.setVariableValue("ishasright", String.valueOf(true));

                    ClosePeriodResultInfo info = new ClosePeriodResultInfo(orgId, bookTypeId, Long.parseLong(closeInfo.getAwaitPeriodId().toString()), closeInfo.getRequestId(), closeInfo);

                    // 阶段1：开始结账，写入初始记录
                    long startTime = System.currentTimeMillis();
                    // Failures while writing the start record are only logged, so a record-keeping
                    // error never stops the checkout itself.
                    try {
                        CloseRecordHelper.startRecord(orgId, closingPeriodId, startTime);
                    } catch (Exception t) {
                        log.error("[ClosePeriodTask] 写入出纳结账记录-阶段1异常 orgId={} periodId={}", orgId, closingPeriodId, t);
                    }

                    // 调用 executeOperate 方法
                    result = OperationServiceHelper.executeOperate("checkout", closeInfo.getFormId(), new Object[]{bookDyn.getLong("id")}, opt);

                    // 记录结束时间
                    long endTime = System.currentTimeMillis();

                    // 处理操作结果
                    if (result.isSuccess()) {
                        // On success the first returned primary key becomes the close item PK.
                        // setCloseInfoIds then re-reads the current period, taking it only from a
                        // book with status 1.
                        Object resultid = result.getSuccessPkIds().get(0);
                        this.setCloseInfoIds(closeInfo, resultid, orgId, bookTypeId, true);
                        info.setSuccess(true);
                        String closeCacheKey = "CLOSE_PERIOD." + closeInfo.getRequestId() + "_" + orgId + "_";
                        // 从缓存中获取检查结果，判断是否存在仅提示的检查项
                        try {
                            List<CloseCheckItemResult> checkResults = ClosePeriodResultServiceHelper.getResults(closeCacheKey);
                            if (checkResults != null) {
                                for (CloseCheckItemResult itemResult : checkResults) {
                                    // A cached check item with state "0" marks the close as
                                    // successful but carrying suggestions; one such item is
                                    // enough, so the scan stops there.
                                    if ("0".equals(itemResult.getCheckState())) {
                                        info.setHasSuggestion(true);
                                        break;
                                    }
                                }
                            }
                        } catch (Exception ex) {
                            log.error("检测仅提示检查项异常", ex);
                        }

                        // The current period is queried again after the close, so the next entry
                        // and the result object see the period the book advanced to.
                        DynamicObject dyn = QueryServiceHelper.queryOne(closeInfo.getFormId(), CUR_PERIOD, new QFilter[]{new QFilter(ORG, "=", orgId).and("checkoutstatus", "in", Arrays.asList("1", "2", "4"))});
                        closeInfo.setCurPeriodId(dyn.getLong(CUR_PERIOD));
                    } else {
                        // createFailInfo is called with null error details here, so it only clears
                        // the close item PK and marks the result failed. It writes no cache entry
                        // or close-state row.
                        if (result.getSuccessPkIds().isEmpty()) {
                            if (result.getMessage() != null) {
                                this.createFailInfo(closeInfo, info, null);
                            }
                        }
                        // 国际化多语处理
                        MultiLangEnumBridge opNameBridge = AppLogHelper.buildMultiLangBridge("结账", "ClosePeriodTask_6", "fi-cas-report");
                        MultiLangEnumBridge opDescBridge = AppLogHelper.buildMultiLangBridge("结账失败。", "ClosePeriodTask_5", "fi-cas-report");
                        AppLogInfo appLogInfo = AppLogHelper.createAppLog("cas_finalcheckout", orgId, "periodclose", opNameBridge, opDescBridge);
                        appLogInfos.add(appLogInfo);
                        this.setCloseInfoIds(closeInfo, 0L, orgId, bookTypeId, false);
                        info.setSuccess(false);
                    }
                    // 反馈结账进度
                    feedbackProgress((i + 1) * 100 / orgAndBookType.size(), ResManager.loadKDString("正在结账", "ClosePeriodTask_0", "fi-cas-report"  /* "正在结账" */), null);

                    // 阶段2：结账完成，更新记录
                    try {
                        // Phase 2 rereads the same cached check items and passes them to
                        // finishRecord with the operation result and both timestamps. Errors are
                        // logged without failing the entry.
                        String closeCacheKeyForRecord = "CLOSE_PERIOD." + closeInfo.getRequestId() + "_" + orgId + "_";
                        List<CloseCheckItemResult> recordItems = null;
                        try {
                            recordItems = ClosePeriodResultServiceHelper.getResults(closeCacheKeyForRecord);
                        } catch (Exception ex) {
                            log.error("[ClosePeriodTask] 读取检查项结果缓存失败 orgId={} periodId={}", orgId, closingPeriodId, ex);
                        }
                        CloseRecordHelper.finishRecord(orgId, closingPeriodId, startTime, endTime, result, recordItems);
                    } catch (Exception t) {
                        log.error("[ClosePeriodTask] 写入出纳结账记录-阶段2异常 orgId={} periodId={}", orgId, closingPeriodId, t);
                    }

                    closeResult.add(SerializationUtils.serializeToBase64(info));
                } finally {
                    // The lock is released in finally, so an exception from the checkout or a
                    // result query still frees the org for other tasks.
                    dLock.unlock();
                }
            } else {
                // Another task is closing this org: the entry gets a failed result and an app log
                // instead of being skipped.
                ClosePeriodResultInfo info = new ClosePeriodResultInfo(orgId, bookTypeId, periodId, closeInfo.getRequestId(), closeInfo);
                this.createFailInfo(closeInfo, info, null);
                appLogInfos.add(AppLogHelper.createAppLog("cas_finalcheckout", orgId, "periodclose", AppLogHelper.buildMultiLangBridge("结账", "ClosePeriodTask_6", "fi-cas-report"),
                        AppLogHelper.buildMultiLangBridge("结账失败。", "ClosePeriodTask_5", "fi-cas-report")));
                feedbackProgress((i + 1) * 100 / orgAndBookType.size(), ResManager.loadKDString("正在结账", "ClosePeriodTask_0", "fi-cas-report"  /* "正在结账" */), null);
                closeResult.add(SerializationUtils.serializeToBase64(info));
            }
        }
        // The app-log entries gathered for failed closes are written in one batch after the loop,
        // not one by one.
        LogServiceHelper.addBatchLog(appLogInfos);
        // 反馈结账完成
        feedbackProgress(100, ResManager.loadKDString("结账完成", "ClosePeriodTask_2", "fi-cas-report"  /* "结账完成" */), null);
        Map<String, Object> map = new HashMap<>();
        try {
            // The result sent back is a JSON array of base64-serialized ClosePeriodResultInfo
            // objects, in entry order. If serialization fails, an empty map is sent.
            String comst = JSONUtils.toString(closeResult);
            map.put("closeresult", comst);
        } catch (IOException e) {
            log.error(e);
        }
        this.feedbackCustomdata(map);
    }

    /**
     * Sets curPeriodId from getBookField, which gives 0 when the org has no book with checkoutstatus
     * 1. It also stores resultid as the close item PK.
     */
    private void setCloseInfoIds(ClosePeriodInfo closeInfo, Object resultid, Long orgid, Long bookTypeId, boolean isSuccess) {
        Object period = this.getBookField(orgid, closeInfo, CUR_PERIOD);
        closeInfo.setCurPeriodId(period);
        closeInfo.setCloseitemPK(resultid);
    }

    /**
     * 创建失败信息
     *
     * @param closeInfo
     * @param info
     * @param errInfo
     */
    private void createFailInfo(ClosePeriodInfo closeInfo, ClosePeriodResultInfo info, String[] errInfo) {
        // Error details are only present on the path where no book was found. errInfo holds the
        // raw entry, the check-item text, the check state and the message.
        if (errInfo != null) {
            String org2book = errInfo[0];
            long org = Long.parseLong(org2book.split("_")[0]);
            Long bookType = Long.parseLong(org2book.split("_")[1]);
            Long periodId = this.getBookField(org, closeInfo, CUR_PERIOD);
            // The period comes from a book with status 1 when one exists; otherwise the awaited
            // period is used. For example, with no such book and awaitPeriodId 200, the check item
            // is filed under period 200.
            if (periodId.longValue() != 0L) {
                closeInfo.setCurPeriodId(periodId);
            } else {
                closeInfo.setCurPeriodId(closeInfo.getAwaitPeriodId());
            }
            // set bd_closecheckitem准备数据
            DynamicObject closecheck = BusinessDataServiceHelper.newDynamicObject("bd_closecheckitem");
            closecheck.set("company", org);
            closecheck.set("period", closeInfo.getCurPeriodId());
            closecheck.set("subsysformnum", closeInfo.getFormId());
            closecheck.set("accountbooks", this.getBookField(org, closeInfo, "id"));

            // A single entry row carries the error, and formquery and formnumber are cleared
            // because no source form applies to this failure.
            DynamicObjectCollection entitys = closecheck.getDynamicObjectCollection("entryentity");
            DynamicObject entity = new DynamicObject(entitys.getDynamicObjectType());
            entity.set("checkitem", errInfo[1]);
            entity.set("checkstate", errInfo[2]);
            entity.set("formquery", null);
            entity.set("formnumber", null);
            entity.set("message", errInfo[3]);
            entitys.add(entity);
            cache.put("CLOSE_PERIOD." + closeInfo.getRequestId() + "_" + org2book, DataEntitySerializer.serializerToString(closecheck));
            // 产生保存结账记录
            this.getAndSaveDynamicObject(org, closeInfo, "2", 0L);
        }
        // 失败后，将结账项标识置为0
        closeInfo.setCloseitemPK(0L);
        // Every call ends the same way, with the close item PK set to 0 and the result marked
        // failed, whatever errInfo held.
        info.setSuccess(false);
    }

    /**
     * 保存结账记录
     *
     * @param companyid
     * @param closeInfo
     * @param closestate
     * @param time
     */
    private void getAndSaveDynamicObject(long companyid, ClosePeriodInfo closeInfo, String closestate, long time) {
        // 获取账簿id
        Long bookid = this.getBookField(companyid, closeInfo, "id");
        // getCloseState reuses an existing close-state row for the same company, period, form and
        // book, or creates a new one. Repeat saves therefore overwrite a single row.
        DynamicObject state = this.getCloseState(companyid, closeInfo, bookid);
        state.set("company", companyid);
        state.set("period", closeInfo.getCurPeriodId());
        state.set("subsysformnum", closeInfo.getFormId());
        state.set("accountbooks", bookid);
        state.set("thisclosetime", time);
        state.set("linestate", "0");
        state.set("closedate", new Date());
        state.set("closestate", closestate);
        //开启新事务，保存日志
        try (final TXHandle h = TX.requiresNew("gl_subsystem_save")) {
            try {
                SaveServiceHelper.save(new DynamicObject[]{state});
            } catch (Throwable e) {
                h.markRollback();
                throw e;
            }
        }
    }

    private DynamicObject getCloseState(long companyid, ClosePeriodInfo closeInfo, long bookid) {
        QFilter org = new QFilter("company", "=", companyid);
        QFilter period = new QFilter(CUR_PERIOD, "=", closeInfo.getCurPeriodId());
        QFilter system = new QFilter("subsysformnum", "=", closeInfo.getFormId());
        // The book id is compared as a string here, while getAndSaveDynamicObject stores it as a
        // Long.
        QFilter accountbook = new QFilter("accountbooks", "=", String.valueOf(bookid));
        DynamicObjectCollection collection = QueryServiceHelper.query(this.closeStateEntity, "id", new QFilter[]{org, period, accountbook, system});
        if (!collection.isEmpty()) {
            // When duplicates exist, the first row is kept and loaded, and the later ones are
            // passed to delete.
            if (collection.size() > 1) {
                Object[] pkValues = new Object[collection.size() - 1];
                for (int i = 1; i < collection.size(); i++) {
                    pkValues[i - 1] = collection.get(i).getPkValue();
                }
                DeleteServiceHelper.delete(EntityMetadataCache.getDataEntityType(this.closeStateEntity), pkValues);
            }
            return BusinessDataServiceHelper.loadSingle(collection.get(0).getLong("id"), EntityMetadataCache.getDataEntityType(this.closeStateEntity));
        }
        // No matching row gives a fresh unsaved close-state object, which the caller fills in and
        // saves.
        return BusinessDataServiceHelper.newDynamicObject(this.closeStateEntity);
    }

    /**
     * 获取结账状态为1的账簿字段值，不存在时返回0
     *
     * @param org
     * @param closeInfo
     * @param select
     * @return
     */
    private Long getBookField(long org, ClosePeriodInfo closeInfo, String select) {
        List<QFilter> list = new ArrayList<>();
        list.add(new QFilter(ORG, "=", org));
        list.add(new QFilter("checkoutstatus", "=", "1"));
        // Only books with checkoutstatus 1 count here, a narrower set than the 1, 2, 4 filter that
        // execute uses.
        DynamicObjectCollection collection = QueryServiceHelper.query(closeInfo.getFormId(), select, list.toArray(new QFilter[0]));
        if (collection.isEmpty()) {
            return 0L;
        }
        // The selected field of the first matching row is read as a long, so select must name a
        // numeric or reference field such as "id" or "period".
        return collection.get(0).getLong(select);
    }
}
