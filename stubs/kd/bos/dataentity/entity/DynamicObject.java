/*
 * Stand-in for the host platform's data entity: an entity name and its values by property name;
 * get follows dotted paths through referenced entities.
 */
package kd.bos.dataentity.entity;

import java.util.HashMap;
import java.util.Map;

public class DynamicObject {

    private final String entityName;

    private final Map<String, Object> values = new HashMap<>();

    public DynamicObject(String entityName) {
        this.entityName = entityName;
    }

    public String getEntityName() {
        return entityName;
    }

    public Object get(String property) {
        int dot = property.indexOf('.');
        if (dot < 0) {
            return values.get(property);
        }
        Object head = values.get(property.substring(0, dot));
        return head instanceof DynamicObject ? ((DynamicObject) head).get(property.substring(dot + 1)) : null;
    }

    public void set(String property, Object value) {
        values.put(property, value);
    }

    public String getString(String property) {
        Object value = get(property);
        return value == null ? null : value.toString();
    }

    public long getLong(String property) {
        Object value = get(property);
        return value == null ? 0L : Long.parseLong(value.toString());
    }

    /**
     * The key is always the property id in this stub, whereas the platform reads the primary key
     * property of the entity's type.
     */
    public Object getPkValue() {
        return get("id");
    }

    public DynamicObjectCollection getDynamicObjectCollection(String property) {
        return (DynamicObjectCollection) get(property);
    }
}
