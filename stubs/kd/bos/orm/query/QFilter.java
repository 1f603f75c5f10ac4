// Stand-in for the host platform's ORM filter: property, operator, value conditions joined by AND.
package kd.bos.orm.query;

import java.util.ArrayList;
import java.util.List;

/**
 * Operators: "=", "!=" and "in" (value a Collection, an array or a single value). A property
 * "entry.field" reads the entry's table.
 */
public class QFilter {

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
        return conditions;
    }

    @Override
    public String toString() {
        return conditions.toString();
    }

    static final class Condition {

        final String property;
        final String cp;
        final Object value;

        Condition(String property, String cp, Object value) {
            this.property = property;
            this.cp = cp;
            this.value = value;
        }

        @Override
        public String toString() {
            return property + " " + cp + " " + value;
        }
    }
}
