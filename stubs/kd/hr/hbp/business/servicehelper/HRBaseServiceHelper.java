/*
 * Stand-in for the HR base layer's entity service: reads one entity's rows from an in-memory
 * entity store, which LogORM writes.
 */
package kd.hr.hbp.business.servicehelper;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

public class HRBaseServiceHelper {

    private static final Map<String, List<DynamicObject>> STORE = new ConcurrentHashMap<>();

    private final String entityName;

    public HRBaseServiceHelper(String entityName) {
        this.entityName = entityName;
    }

    public static void store(DynamicObject row) {
        STORE.computeIfAbsent(row.getEntityName(), k -> new CopyOnWriteArrayList<>()).add(row);
    }

    public DynamicObject generateEmptyDynamicObject() {
        return new DynamicObject(entityName);
    }

    /**
     * selectFields is ignored in this stub, so the stored rows come back whole and shared, while
     * the platform loads only the listed fields.
     */
    public DynamicObject[] query(String selectFields, QFilter[] filters) {
        return STORE.getOrDefault(entityName, List.of()).stream()
                .filter(row -> Arrays.stream(filters).allMatch(filter -> filter.matches(row)))
                .toArray(DynamicObject[]::new);
    }

    public DynamicObject queryOne(String selectFields, QFilter[] filters) {
        DynamicObject[] rows = query(selectFields, filters);
        return rows.length == 0 ? null : rows[0];
    }
}
