/*
 * Builds a tree-shaped result report for period closing or closing checks from results cached per
 * page. `query` reads the org and period filters and loads matching `cas_finalcheckout` records.
 * It then turns the cached results into a status per org and emits one parent row per record.
 * Through `getResultDs` it adds one child row per check item under each parent, applies
 * table-header filters to the children only in view-all mode, and merges everything sorted by
 * booktype and rowid. `getColumns` reads the `queryType` that `query` sets on the same instance,
 * so the caption change depends on `query` having run first.
 */
package kd.fi.cas.report.data;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.RowUtil;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.DataEntitySerializer;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.log.utils.LogOperactionListutils;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.url.UrlService;
import kd.bos.util.JSONUtils;
import kd.fi.cas.cache.CacheHelper;
import kd.fi.cas.cache.CacheModule;
import kd.fi.cas.cache.DistributeCache;
import kd.fi.cas.consts.closeperiod.ClosePeriodResultInfo;
import kd.fi.cas.report.helper.ReportHelper;
import kd.fi.cas.util.EmptyUtil;

/**
 * 结账/结账检查的结果查询
 * 此报表根据缓存的结果来构建，查看全部时通过表头过滤筛选
 */
public class CasClosePeriodQueryRpt extends AbstractReportListDataPlugin {
    /**
     * Status codes written into the status column: the close pair is chosen from
     * `ClosePeriodResultInfo.isSuccess()` and the check pair from the boolean in the cached check
     * map.
     */
    private static final String CLOSE_SUCC = "b";
    private static final String CLOSE_FAIL = "c";
    private static final String CHECK_SUCC = "d";
    private static final String CHECK_FAIL = "e";


    //表头过滤可用的列
    private static final Map<String, Tuple<String, Class<?>>> cloumMap = new HashMap<String, Tuple<String, Class<?>>>();
    static {
        // Only these three columns can be turned into QFilters by `tableHeadFilter2QFilters`; each
        // maps a header key to a field name and its value type.
        cloumMap.put("status", Tuple.create("status", String.class));
        cloumMap.put("checkitem", Tuple.create("checkitem", String.class));
        cloumMap.put("dealfail", Tuple.create("dealfail", String.class));
    }
    /**
     * Set to "checkperiod" only on the check-result path and never reset here; `getColumns` relies
     * on it.
     */
    private String queryType;
    /**
     * One shared distributed cache; every key read below is prefixed with the page id, so each
     * report page sees only its own results.
     */
    private DistributeCache cache = CacheHelper.getDistributeCache(CacheModule.periodClose);
    @Override
    public DataSet query(ReportQueryParam reportQueryParam, Object object) throws Throwable {
        // 获取筛选条件，即过滤条件
        QFilter periodQfilter = null;
        QFilter orgQfilter = null;
        FilterInfo filterInfo = reportQueryParam.getFilter();
        // With chosen close orgs the query is limited to those ids; with none it falls back to the
        // org of the current request.
        if(filterInfo.getDynamicObjectCollection("periodcloseorg") != null){
            DynamicObjectCollection dyns = filterInfo.getDynamicObjectCollection("periodcloseorg");
             List<Long> orgs = dyns.stream().map(x -> x.getLong("id")).collect(Collectors.toList());
             orgQfilter = new QFilter("org", "in",orgs);
        }else{
            Long currentOrgId = RequestContext.get().getOrgId();
            orgQfilter = new QFilter("org", "=",currentOrgId);
        }
        // The period is optional; without it, records of every period for the orgs are returned.
        if(filterInfo.getDynamicObject("period") != null){
            periodQfilter = new QFilter("period","=",filterInfo.getDynamicObject("period").getPkValue());
        }
        //过滤结账状态
        QFilter statusQfilter = new QFilter("checkoutstatus","in",Arrays.asList("1","2","4")) ;
        DataSet booksTypesDataSet;
        // The record id is aliased as booktype and period as curperiod; only check-out statuses 1,
        // 2 and 4 are read.
        booksTypesDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cas_finalcheckout",
                "id booktype,org,period as curperiod",new QFilter[]{orgQfilter,statusQfilter,periodQfilter},null);

        // The page id must be passed as a custom parameter, because every cache key is built from
        // it.
        String pageId = reportQueryParam.getCustomParam().get("pageid").toString();
        // Keyed by "<org>_", holding the status code and whether detail messages exist, which
        // decides if a parent row can expand.
        Map<String, kd.fi.cas.consts.closeperiod.Tuple<String, Boolean>> dealInfo = new HashMap<>();
        //组装处理结果
        List<String> closeRsult = null;
        Map<String, kd.fi.cas.consts.closeperiod.Tuple<Boolean, String>> checkPeriod = new HashMap<>();

        //读取缓存中的结账结果和检查结果
        String closeResultCache = cache.get(pageId + "closeresult");
        String checkPeriodCache = cache.get(pageId + "checkperiod");
        if (StringUtils.isNotEmpty(closeResultCache)) {
            closeRsult = JSONUtils.cast(closeResultCache, List.class);
            if (!CollectionUtils.isEmpty(closeRsult)) {
                for (String cr : closeRsult) {
                    // Each list element is a Base64-serialized `ClosePeriodResultInfo`.
                    ClosePeriodResultInfo info = SerializationUtils.deSerializeFromBase64(cr);
                    boolean hasMsg =  false;
                    String orgAndBook =  info.getOrg() + "_";
                    // Detail check items for one close request are cached separately, e.g. request
                    // r1 and org 100 give key "CLOSE_PERIOD.r1_100_".
                    String closeKey = "CLOSE_PERIOD." + info.getRequestId()+ "_"+ orgAndBook;
                    String s = cache.get(closeKey);
                    if(StringUtils.isNotBlank(s)){
                        // 处理校验数据
                        DynamicObject sd = (DynamicObject) DataEntitySerializer.deSerializerFromString(s, EntityMetadataCache.getDataEntityType("bd_closecheckitem"));
                        final DynamicObjectCollection checkItemColl = sd.getDynamicObjectCollection("entryentity");
                        // A close result counts as having messages when any check entry has
                        // checkstate "0".
                        hasMsg = checkItemColl.stream().anyMatch(entry1 -> "0".equals(entry1.getString("checkstate")));
                    }

                    String key = info.getOrg() + "_";
                    // If the same org appears in several results, the later one overwrites the
                    // earlier status.
                    dealInfo.put(key, info.isSuccess() ? (kd.fi.cas.consts.closeperiod.Tuple.create(CLOSE_SUCC,hasMsg)):  (kd.fi.cas.consts.closeperiod.Tuple.create(CLOSE_FAIL,hasMsg)));
                }
            }
        } else if (StringUtils.isNotEmpty(checkPeriodCache)) {
            // The map value holds a passed flag and, as item2, a Base64-serialized entry
            // collection; a non-empty item2 means there are details to show.
            checkPeriod = SerializationUtils.deSerializeFromBase64(checkPeriodCache);

            for (Map.Entry<String, kd.fi.cas.consts.closeperiod.Tuple<Boolean, String>> entry : checkPeriod.entrySet()) {
                kd.fi.cas.consts.closeperiod.Tuple<Boolean, String> value = entry.getValue();
                boolean hasMsg = EmptyUtil.isNoEmpty(value.item2);
                // Parent rows look up "<org>_", so only keys of exactly that form attach a status
                // to a parent row.
                dealInfo.put(entry.getKey(), (value.item1 ? kd.fi.cas.consts.closeperiod.Tuple.create(CHECK_SUCC,hasMsg):  kd.fi.cas.consts.closeperiod.Tuple.create(CHECK_FAIL,hasMsg)));
            }
            queryType="checkperiod";
        }

        //行号生成器，主行与分录行共用
        AtomicLong rowId = new AtomicLong(1111L);
        // Nine columns are appended in this order; the len..len+8 indexes below depend on it.
        RowMeta newRowMeta = LogOperactionListutils.rowMetaAddField(booksTypesDataSet.getRowMeta(), "pid", DataType.LongType);
        newRowMeta= LogOperactionListutils.rowMetaAddField(newRowMeta, "rowid", DataType.LongType);
        newRowMeta= LogOperactionListutils.rowMetaAddField(newRowMeta, "isgroupnode", DataType.LongType);
        newRowMeta= LogOperactionListutils.rowMetaAddField(newRowMeta, "status", DataType.StringType);
        newRowMeta= LogOperactionListutils.rowMetaAddField(newRowMeta, "checkitem", DataType.StringType);
        newRowMeta= LogOperactionListutils.rowMetaAddField(newRowMeta, "dealfail", DataType.StringType);
        newRowMeta= LogOperactionListutils.rowMetaAddField(newRowMeta, "formquery", DataType.StringType);
        newRowMeta= LogOperactionListutils.rowMetaAddField(newRowMeta, "formnumber", DataType.StringType);
        newRowMeta= LogOperactionListutils.rowMetaAddField(newRowMeta, "message", DataType.StringType);

        List<Object[]> rows = new ArrayList<>();
        for (Row row : booksTypesDataSet.copy()) {
            Row perRow = RowUtil.persist(row);
            Long org= row.getLong("org");
            kd.fi.cas.consts.closeperiod.Tuple<String, Boolean> statusTuple = dealInfo.get(org + "_" );
            String status = statusTuple == null ? null : statusTuple.item1;
            // Records whose org has no cached result get a null status and no messages.
            Boolean hasMsg =  statusTuple == null ? Boolean.FALSE : statusTuple.item2;
            //添加上述指定的列信息
            Object[] rowValues = RowUtil.toArray(perRow);
            int len = rowValues.length ;
            Object[] newValues = new Object[len +9]; // 新内容的长度应该 +9
            System.arraycopy(rowValues, 0, newValues, 0, len);
            // pid 0 marks a top-level row.
            newValues[len] = 0L;
            newValues[len+1] = rowId.getAndAdd(1L);
            // isgroupnode is 1 only when detail messages exist, letting the parent expand to its
            // children.
            newValues[len+2] = !hasMsg ? 0L : 1L;
            newValues[len+3] = status;
            // 明细处理结果，若有消息体，则返回查询详情
            if (hasMsg && StringUtils.isEmpty(cache.get(pageId + "viewall"))) {
                newValues[len+4] = ResManager.loadKDString("查看详情","CasClosePeriodQueryRpt_3", "fi-cas-report");
            }
            rows.add(newValues);
        }
        booksTypesDataSet = Algo.create(this.getClass().getName()).createDataSet(rows.iterator(),newRowMeta);

        // An empty seed with the same row meta, so that every child set can be unioned onto it.
        DataSet result = Algo.create(this.getClass().getName()).createDataSet(Collections.emptyIterator(),booksTypesDataSet.getRowMeta());
        // 结账结果从缓存中获取检查项；检查结果通过返回的entryEntity来获取
        if(null != closeRsult && !CollectionUtils.isEmpty(closeRsult)){
            for (String cr : closeRsult) {
                ClosePeriodResultInfo info = SerializationUtils.deSerializeFromBase64(cr);
                String orgAndBook =  info.getOrg() + "_";
                String closeKey = "CLOSE_PERIOD." + info.getRequestId()+ "_"+ orgAndBook;
                String s = cache.get(closeKey);
                if(StringUtils.isNotBlank(s)){
                    // 处理校验数据
                    DynamicObject sd = (DynamicObject) DataEntitySerializer.deSerializerFromString(s, EntityMetadataCache.getDataEntityType("bd_closecheckitem"));
                    final DynamicObjectCollection checkItemColl = sd.getDynamicObjectCollection("entryentity");
                    // Results whose check-item collection is empty produce no children.
                    if(checkItemColl.size() == 0){
                        continue ;
                    }
                    //一条主信息扩展出多条分录数据,原始数据
                    DataSet filterDs = booksTypesDataSet.copy().filter("org="+info.getOrg());
                    result = result.union(getResultDs(filterDs,checkItemColl,rowId));
                }
            }
        } else if(!CollectionUtils.isEmpty(checkPeriod)) {
            for (Map.Entry<String, kd.fi.cas.consts.closeperiod.Tuple<Boolean, String>> entry : checkPeriod.entrySet()) {
                String org2bookstype = entry.getKey();
                // The org is the text before the first underscore, e.g. "100_" gives 100; a
                // non-numeric prefix throws `NumberFormatException`.
                Long org = Long.parseLong(org2bookstype.split("_")[0]);
                if(StringUtils.isNotEmpty(entry.getValue().item2)){
                    DynamicObjectCollection entryEntity = SerializationUtils.deSerializeFromBase64(entry.getValue().item2);
                    //一条主信息扩展出多条分录数据,原始数据
                    DataSet filterDs = booksTypesDataSet.copy().filter("org="+org);
                    result = result.union(getResultDs(filterDs,entryEntity,rowId));
                }
            }
        }

        // Header filters are applied only to child rows, so parent rows are always kept in
        // view-all mode.
        if(StringUtils.isNotEmpty(cache.get(pageId + "viewall"))){
            List<QFilter> qFilters = ReportHelper.tableHeadFilter2QFilters(filterInfo.getTableHeadFilterItems(), cloumMap);
            for (QFilter qFilter : qFilters) {
                result = result.filter(qFilter.toString());
            }
        }
        //组合数据结果
        booksTypesDataSet = booksTypesDataSet.union(result).orderBy(new String[]{"booktype", "rowid"});
        return booksTypesDataSet;
    }

    /**
     * Joins the domain context URL and the menu path with exactly one slash, e.g. "base/" and "/m"
     * give "base/m", and "base" and "m" give "base/m".
     */
    private String getFailUrl(String menuid) {
        String rootUrl = UrlService.getDomainContextUrl();
        if(rootUrl.endsWith("/")){
            rootUrl = rootUrl.substring(0,rootUrl.length()-1);
        }
        if(menuid.startsWith("/")){
            menuid = rootUrl+ menuid;
        }else{
            menuid = rootUrl + "/" +menuid;
        }
        return menuid;
    }

    @Override
    public List<AbstractReportColumn> getColumns(List<AbstractReportColumn> columns) {
        // In check mode only the status column caption changes; the loop casts every column to
        // `ReportColumn`.
        if("checkperiod".equals(queryType)){
                    Iterator<AbstractReportColumn> it = columns.iterator();
        while (it.hasNext()) {
            ReportColumn column = (ReportColumn)it.next();
            if("status".equals(column.getFieldKey())){
                column.setCaption(new  LocaleString(ResManager.loadKDString("检查结果","CasClosePeriodQueryRpt_0", "fi-cas-report")));
    }
        }
    }
        return columns;
    }

    /**
     * 字段别名到列索引的映射
     */
    private Map<String, Integer> getAllColumnIndex(RowMeta rowMeta ) {
        // If two fields share an alias, the later index wins.
        Field[] fields = rowMeta.getFields();
        Map<String, Integer> indexs = new HashMap<>(fields.length);
        for (int i = 0 ; i < fields.length; i++ ) {
            indexs.put(fields[i].getAlias(), i);
        }
        return indexs;
    }

    /**
     * Emits one child row per check entry per parent row in filterDs. It copies each parent row
     * and overwrites the detail columns, with pid pointing at that parent's rowid.
     */
    private DataSet getResultDs(DataSet filterDs, DynamicObjectCollection entryentity, AtomicLong rowid) {
        List<Object[]> seqRows = new ArrayList<>();
        int length = filterDs.getRowMeta().getFields().length;
        //根据检查结果排序
        List<DynamicObject> entityList = entryentity.stream()
                .sorted(Comparator.comparing(entity -> {
                    // Entries with checkstate "1" sort last; the stable sort keeps the order among
                    // the rest, so other entries show first.
                    if ("1".equals(entity.getString("checkstate"))) {
                        return 1;
                    }
                    return 0;
                }))
                .collect(Collectors.toList());

        Map<String, Integer> allIndex = getAllColumnIndex(filterDs.getRowMeta());

        for (DynamicObject dyn : entityList) {
            for (Row row: filterDs.copy()) {
                // Sized from the parent meta, so a child row has the same width as its parent and
                // the later union lines up.
                Object[] newValues = new Object[length];
                Object[] rowValues = RowUtil.toArray(row);
                //复制原始数据
                int len = rowValues.length;
                System.arraycopy(rowValues, 0, newValues, 0, len);
                newValues[allIndex.get("checkitem")] = dyn.getString("checkitem");
                newValues[allIndex.get("dealfail")] = getFailUrl(dyn.getString("menuid"));
                newValues[allIndex.get("pid")] = row.getLong("rowid");
                newValues[allIndex.get("isgroupnode")] = 0 ;
                newValues[allIndex.get("rowid")] = rowid.getAndAdd(1L);
                newValues[allIndex.get("formquery")] = dyn.getString("formquery");
                newValues[allIndex.get("formnumber")] = dyn.getString("formnumber");
                newValues[allIndex.get("message")] = dyn.getString("message");
                // The action text depends on the entry: "1" means passed, no message means a
                // handle action, and otherwise the text offers to view details.
                if ("1".equals(dyn.getString("checkstate"))) {
                    newValues[allIndex.get("dealfail")] = ResManager.loadKDString("检查通过","CasClosePeriodQueryRpt_1", "fi-cas-report");
                } else if(StringUtils.isEmpty(dyn.getString("message"))) {
                    newValues[allIndex.get("dealfail")] = ResManager.loadKDString("处理","CasClosePeriodQueryRpt_2", "fi-cas-report");
                }  else {
                    newValues[allIndex.get("dealfail")] = ResManager.loadKDString("查看详情","CasClosePeriodQueryRpt_3", "fi-cas-report");
                }
                // Children get a blank status and zeroed org and period, so header filters on
                // status and a per-org lookup never match them as parents.
                newValues[allIndex.get("status")] = "";

                newValues[allIndex.get("org")] = 0L;
                newValues[allIndex.get("curperiod")] = 0L;
                seqRows.add(newValues);
            }
        }
        // The child set reuses the parent row meta, which is what lets the union in `query` merge
        // the two.
        return Algo.create(this.getClass().getName()).createDataSet(seqRows.iterator(),filterDs.getRowMeta());
    }
}
