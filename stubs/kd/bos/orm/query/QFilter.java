// Stand-in for the host platform's ORM filter: property, operator, value conditions joined by AND.
package kd.bos.orm.query;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Operators: "=", "!=" and "in" (value a Collection, an array or a single value). A property
 * "entry.field" reads the entry's table. A null value with "=" / "!=" means IS NULL / IS NOT NULL.
 */
public class QFilter implements Serializable {

    private static final long serialVersionUID = 1L;

    private final List<Condition> conditions = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        conditions.add(new Condition(property, cp, value));
    }

    /**
     * Adds one more condition to this filter and returns this filter.
     */
    public QFilter and(String property, String cp, Object value) {
        conditions.add(new Condition(property, cp, value));
        return this;
    }

    List<Condition> conditions() {
        return Collections.unmodifiableList(conditions);
    }

    @Override
    public String toString() {
        return conditions.toString();
    }

    static final class Condition implements Serializable {

        private static final long serialVersionUID = 1L;

        final String property;
        final String cp;
        final Object value;

        Condition(String property, String cp, Object value) {
            if (property == null || cp == null) {
                throw new IllegalArgumentException("QFilter needs a property and an operator");
            }
            this.property = property.trim();
            this.cp = cp.trim().toLowerCase(java.util.Locale.ROOT);
            this.value = value;
        }

        @Override
        public String toString() {
            return property + " " + cp + " " + value;
        }
    }
}
