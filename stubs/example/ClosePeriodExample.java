/*
 * The example (not a stand-in): plays the host for the close task and the result report on the
 * platform stand-in, from one JSON input file. Run: mvn -q compile exec:java -Dexec.args=stubs/example/sample.json
 */
package example;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.DataEntitySerializer;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.cas.cache.CacheHelper;
import kd.fi.cas.cache.CacheModule;
import kd.fi.cas.cache.DistributeCache;
import kd.fi.cas.consts.closeperiod.ClosePeriodResultInfo;
import kd.fi.cas.consts.closeperiod.Tuple;
import kd.fi.cas.report.data.CasClosePeriodQueryRpt;
import kd.fi.cas.report.data.ClosePeriodTask;

public class ClosePeriodExample {
    private static final String[] ROW_FIELDS = {"rowid", "pid", "isgroupnode", "booktype", "org", "status", "checkitem", "dealfail", "message"};

    public static void main(String[] args) throws Throwable {
        JsonNode in = new ObjectMapper().readTree(new File(args[0]));
        DistributeCache cache = CacheHelper.getDistributeCache(CacheModule.periodClose);
        String pageId = in.path("pageid").asText("page1");
        RequestContext.get().setOrgId(in.path("org").asLong());
        for (JsonNode row : in.path("checkouts")) {
            SaveServiceHelper.save(new DynamicObject[]{newObject("cas_finalcheckout", row, "id", "org", "period", "checkoutstatus")});
        }
        JsonNode closeInfo = in.get("closeInfo");
        if (closeInfo != null) {
            // what the platform's close checks leave in the cache during checkout
            in.path("checkItems").fields().forEachRemaining(e -> {
                DynamicObject checkItem = BusinessDataServiceHelper.newDynamicObject("bd_closecheckitem");
                checkItem.getDynamicObjectCollection("entryentity").addAll(entries(e.getValue()));
                cache.put("CLOSE_PERIOD." + closeInfo.path("requestId").asText() + "_" + e.getKey() + "_", DataEntitySerializer.serializerToString(checkItem));
            });
            ClosePeriodTask task = new ClosePeriodTask();
            Map<String, Object> param = new HashMap<>();
            param.put("closeInfo", closeInfo.toString());
            param.put("clientType", in.path("clientType").asText(null));
            param.put("clientIP", in.path("clientIP").asText(null));
            task.execute(RequestContext.get(), param);
            task.getProgress().forEach(p -> System.out.println("progress " + p));
            String closeResult = (String) task.getCustomdata().get("closeresult");
            for (JsonNode item : new ObjectMapper().readTree(closeResult)) {
                ClosePeriodResultInfo info = SerializationUtils.deSerializeFromBase64(item.asText());
                System.out.println("result org " + info.getOrg() + " success " + info.isSuccess());
            }
            cache.put(pageId + "closeresult", closeResult);
        } else if (in.has("checkResults")) {
            HashMap<String, Tuple<Boolean, String>> checkPeriod = new HashMap<>();
            in.get("checkResults").fields().forEachRemaining(e -> {
                DynamicObjectCollection items = entries(e.getValue().path("items"));
                checkPeriod.put(e.getKey() + "_", Tuple.create(e.getValue().path("passed").asBoolean(),
                        items.isEmpty() ? null : SerializationUtils.serializeToBase64(items)));
            });
            cache.put(pageId + "checkperiod", SerializationUtils.serializeToBase64(checkPeriod));
        }
        FilterInfo filter = new FilterInfo();
        if (in.path("viewall").asBoolean()) {
            cache.put(pageId + "viewall", "true");
            for (JsonNode f : in.path("headFilters")) {
                filter.getTableHeadFilterItems().add(new FilterItemInfo(f.path("column").asText(), f.path("compare").asText(), f.path("value").asText()));
            }
        }
        DynamicObjectCollection orgs = new DynamicObjectCollection(BusinessDataServiceHelper.newDynamicObject("bos_org").getDataEntityType());
        for (JsonNode org : in.path("filter").path("orgs")) {
            DynamicObject o = new DynamicObject(orgs.getDynamicObjectType());
            o.set("id", org.asLong());
            orgs.add(o);
        }
        filter.addFilterItem("periodcloseorg", orgs.isEmpty() ? null : orgs);
        if (in.path("filter").has("period")) {
            DynamicObject period = BusinessDataServiceHelper.newDynamicObject("bd_period");
            period.set("id", in.path("filter").path("period").asLong());
            filter.addFilterItem("period", period);
        }
        Map<String, Object> custom = new HashMap<>();
        custom.put("pageid", pageId);
        CasClosePeriodQueryRpt report = new CasClosePeriodQueryRpt();
        Iterable<Row> rows = report.query(new ReportQueryParam(filter, custom), null);
        List<AbstractReportColumn> columns = new ArrayList<>(List.of(new ReportColumn("status", "结账结果"),
                new ReportColumn("checkitem", "检查项"), new ReportColumn("dealfail", "处理"), new ReportColumn("message", "消息")));
        StringBuilder captions = new StringBuilder("columns:");
        for (AbstractReportColumn c : report.getColumns(columns)) {
            captions.append(' ').append(((ReportColumn) c).getFieldKey()).append('=').append(((ReportColumn) c).getCaption());
        }
        System.out.println(captions);
        for (Row row : rows) {
            StringBuilder line = new StringBuilder("row");
            for (String field : ROW_FIELDS) {
                line.append(' ').append(field).append('=').append(row.get(field));
            }
            System.out.println(line);
        }
    }

    private static DynamicObject newObject(String entity, JsonNode values, String... fields) {
        DynamicObject object = BusinessDataServiceHelper.newDynamicObject(entity);
        for (String field : fields) {
            JsonNode v = values.path(field);
            object.set(field, v.isNumber() ? (Object) v.asLong() : v.isTextual() ? v.asText() : null);
        }
        return object;
    }

    private static DynamicObjectCollection entries(JsonNode items) {
        DynamicObjectCollection entries = BusinessDataServiceHelper.newDynamicObject("bd_closecheckitem").getDynamicObjectCollection("entryentity");
        for (JsonNode item : items) {
            entries.add(newObject(entries.getDynamicObjectType().getName(), item, "checkitem", "checkstate", "menuid", "formquery", "formnumber", "message"));
        }
        return entries;
    }
}
