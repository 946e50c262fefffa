/*
 * Stand-in for the host platform's query filter: a property path compared with "=" or "in".
 */
package kd.bos.orm.query;

import java.util.Arrays;
import java.util.Collection;

import kd.bos.dataentity.entity.DynamicObject;

public class QFilter {

    private final String property;

    private final String cp;

    private final Object value;

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp;
        this.value = value;
    }

    public boolean matches(DynamicObject row) {
        String actual = String.valueOf(row.get(property));
        if ("in".equals(cp)) {
            Collection<?> values = value instanceof Object[] ? Arrays.asList((Object[]) value) : (Collection<?>) value;
            return values.stream().anyMatch(v -> actual.equals(String.valueOf(v)));
        }
        // Only = and in can match in this stub; the platform's QFilter also handles comparisons
        // such as > and like.
        return "=".equals(cp) && value != null && actual.equals(String.valueOf(value));
    }
}
