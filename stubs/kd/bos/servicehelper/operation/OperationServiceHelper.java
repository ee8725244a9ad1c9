/*
 * Stand-in for the platform's operation service (not its code): runs any operation generically,
 * succeeding for the rows that exist in the in-memory store and failing for the others.
 */
package kd.bos.servicehelper.operation;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.DataStore;

public class OperationServiceHelper {
    public static OperationResult executeOperate(String opKey, String entity, Object[] pks, OperateOption option) {
        List<Object> found = new ArrayList<>();
        List<Object> missing = new ArrayList<>();
        for (Object pk : pks) {
            (DataStore.table(entity).containsKey(String.valueOf(pk)) ? found : missing).add(pk);
        }
        String message = missing.isEmpty() ? null : opKey + ": no " + entity + " data for " + missing;
        return new OperationResult(missing.isEmpty(), found, message);
    }
}
