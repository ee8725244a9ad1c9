/* Stand-in for the platform's delete service (not its code): deletes from the in-memory store. */
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.servicehelper.DataStore;

public class DeleteServiceHelper {
    public static void delete(DynamicObjectType type, Object[] pks) {
        for (Object pk : pks) {
            if (pk != null) {
                DataStore.table(type.getName()).remove(pk.toString());
            }
        }
    }
}
