/* Stand-in for the platform's close-check result service (not its code): reads the check items cached under a key. */
package kd.bos.ext.fi.operation.closeperiod.result;

import java.util.ArrayList;
import java.util.List;

import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.DataEntitySerializer;
import kd.bos.entity.EntityMetadataCache;

public class ClosePeriodResultServiceHelper {
    public static List<CloseCheckItemResult> getResults(String cacheKey) {
        String cached = new DistributeSessionlessCache().get(cacheKey);
        if (cached == null) {
            return null;
        }
        DynamicObject checkItem = (DynamicObject) DataEntitySerializer.deSerializerFromString(cached,
                EntityMetadataCache.getDataEntityType("bd_closecheckitem"));
        List<CloseCheckItemResult> results = new ArrayList<>();
        for (DynamicObject entry : checkItem.getDynamicObjectCollection("entryentity")) {
            results.add(new CloseCheckItemResult(entry.getString("checkitem"), entry.getString("checkstate"), entry.getString("message")));
        }
        return results;
    }
}
