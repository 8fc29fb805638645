/*
 * Stand-in for the host platform's query filter, evaluated on stored rows: =, !=, <>, >, >=, <, <=,
 * in, not in, like, joined by and/or from left to right. A property is a dotted path through
 * references and entries (an entry matches when any of its rows does); a value may be a row or an id.
 */
package kd.bos.orm.query;

import java.io.Serializable;
import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;

public class QFilter implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String property;
    private final String cp;
    private final transient Object value;
    private final List<Object[]> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp.trim().toLowerCase(Locale.ROOT);
        this.value = value;
    }

    public String getProperty() {
        return property;
    }

    public String getCP() {
        return cp;
    }

    public Object getValue() {
        return value;
    }

    public QFilter and(QFilter filter) {
        nests.add(new Object[] {true, filter});
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter filter) {
        nests.add(new Object[] {false, filter});
        return this;
    }

    public QFilter or(String property, String cp, Object value) {
        return or(new QFilter(property, cp, value));
    }

    /** Whether the row passes this filter and those joined to it. */
    public boolean test(DynamicObject row) {
        boolean result = testSelf(row);
        for (Object[] nest : nests) {
            boolean other = ((QFilter) nest[1]).test(row);
            result = (Boolean) nest[0] ? result && other : result || other;
        }
        return result;
    }

    private boolean testSelf(DynamicObject row) {
        List<Object> fieldValues = new ArrayList<>();
        collect(row, property.split("\\."), 0, fieldValues);
        switch (cp) {
            case "=":
                return fieldValues.stream().anyMatch(v -> compare(v, value) == 0);
            case "!=":
            case "<>":
                return fieldValues.stream().noneMatch(v -> compare(v, value) == 0);
            case "in":
                return fieldValues.stream().anyMatch(v -> values().stream().anyMatch(x -> compare(v, x) == 0));
            case "not in":
                return fieldValues.stream().noneMatch(v -> values().stream().anyMatch(x -> compare(v, x) == 0));
            case "like":
                return fieldValues.stream().anyMatch(v -> text(v).matches(likePattern(String.valueOf(value))));
            case ">":
                return fieldValues.stream().anyMatch(v -> compare(v, value) > 0);
            case ">=":
                return fieldValues.stream().anyMatch(v -> compare(v, value) >= 0);
            case "<":
                return fieldValues.stream().anyMatch(v -> compare(v, value) < 0);
            case "<=":
                return fieldValues.stream().anyMatch(v -> compare(v, value) <= 0);
            default:
                throw new IllegalArgumentException("unknown compare type: " + cp);
        }
    }

    private static void collect(DynamicObject row, String[] path, int index, List<Object> out) {
        String name = path[index];
        if (index == path.length - 1) {
            Object raw = "id".equals(name) ? row.getPkValue() : row.values().get(name);
            if (raw == null) {
                raw = row.get(name);
            }
            if (raw instanceof DynamicObjectCollection) {
                ((DynamicObjectCollection) raw).forEach(entry -> out.add(entry.getPkValue()));
                return;
            }
            out.add(raw instanceof DynamicObject ? ((DynamicObject) raw).getPkValue() : raw);
            return;
        }
        Object next = row.get(name);
        if (next instanceof DynamicObjectCollection) {
            ((DynamicObjectCollection) next).forEach(entry -> collect(entry, path, index + 1, out));
        } else if (next instanceof DynamicObject) {
            collect((DynamicObject) next, path, index + 1, out);
        } else {
            // an id kept in a field the metadata does not declare as a reference
            out.add(index == path.length - 2 && "id".equals(path[index + 1]) ? next : null);
        }
    }

    private Collection<Object> values() {
        if (value instanceof Collection) {
            return new ArrayList<>((Collection<?>) value);
        }
        if (value != null && value.getClass().isArray()) {
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < Array.getLength(value); i++) {
                list.add(Array.get(value, i));
            }
            return list;
        }
        return Collections.singletonList(value);
    }

    private static String likePattern(String like) {
        StringBuilder pattern = new StringBuilder("(?s)");
        for (char c : like.toCharArray()) {
            pattern.append(c == '%' ? ".*" : c == '_' ? "." : java.util.regex.Pattern.quote(String.valueOf(c)));
        }
        return pattern.toString();
    }

    private static String text(Object value) {
        if (value == null) {
            return "";
        }
        if (value instanceof DynamicObject) {
            return text(((DynamicObject) value).getPkValue());
        }
        if (value instanceof ILocaleString) {
            return text(((ILocaleString) value).getLocaleValue());
        }
        if (value instanceof Boolean) {
            return (Boolean) value ? "1" : "0";
        }
        if (value instanceof Date) {
            return String.valueOf(((Date) value).getTime());
        }
        if (value instanceof Number) {
            return new BigDecimal(value.toString()).stripTrailingZeros().toPlainString();
        }
        return value.toString();
    }

    /**
     * Every comparison goes through text(), so both sides become strings that compare as decimal
     * numbers when both parse and otherwise as strings by character code: "10" equals 10, and "b"
     * sorts above "B". In the platform's QFilter, the filter is instead turned into a query
     * condition that the database evaluates by the column's type.
     */
    private static int compare(Object left, Object right) {
        String a = text(left);
        String b = text(right);
        try {
            return new BigDecimal(a).compareTo(new BigDecimal(b));
        } catch (NumberFormatException e) {
            return a.compareTo(b);
        }
    }

    @Override
    public String toString() {
        return property + " " + cp + " " + value;
    }
}
