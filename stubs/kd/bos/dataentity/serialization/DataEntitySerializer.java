/* Stand-in for the platform's entity serializer (not its code). */
package kd.bos.dataentity.serialization;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class DataEntitySerializer {
    public static String serializerToString(DynamicObject value) {
        return SerializationUtils.serializeToBase64(value);
    }

    /**
     * The type argument is ignored here; the platform's serializer uses it to rebuild the entity.
     */
    public static Object deSerializerFromString(String text, DynamicObjectType type) {
        return SerializationUtils.deSerializeFromBase64(text);
    }
}
