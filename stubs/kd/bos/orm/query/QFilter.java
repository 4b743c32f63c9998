/*
 * Evaluates a filter directly against in-memory DynamicObject rows. values walks the dotted
 * property path and fans out over entry collections. test passes when any reached value matches
 * and every and-ed filter also passes. For example, "entry.score" on a row with two entry rows
 * checks both scores, and one match is enough.
 */
package kd.bos.orm.query;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 平台替身（stand-in）：过滤条件，直接对内存中的实体行求值；and/or 修改自身并返回自身。
 */
public class QFilter implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String property;
    private final String compareOp;
    private final Object value;
    private final List<QFilter> ands = new ArrayList<>();

    public QFilter(String property, String compareOp, Object value) {
        this.property = property;
        this.compareOp = compareOp.trim().toLowerCase();
        this.value = value;
    }

    public QFilter and(QFilter other) {
        if (other != null) {
            ands.add(other);
        }
        return this;
    }

    public QFilter[] toArray() {
        return new QFilter[]{this};
    }

    public static boolean testAll(QFilter[] filters, DynamicObject row) {
        if (filters != null) {
            for (QFilter filter : filters) {
                if (filter != null && !filter.test(row)) {
                    return false;
                }
            }
        }
        return true;
    }

    public boolean test(DynamicObject row) {
        boolean result = values(row, property).stream().anyMatch(this::matches);
        for (QFilter and : ands) {
            result = result && and.test(row);
        }
        return result;
    }

    /**
     * 沿点号路径取值，经过分录时展开为各行的值
     */
    private static List<Object> values(DynamicObject row, String path) {
        if (row == null) {
            return Collections.emptyList();
        }
        int dot = path.indexOf('.');
        if (dot < 0 || row.getValues().containsKey(path)) {
            Object own = row.get(path);
            // A property that holds a collection yields no values, so a filter on it never
            // matches.
            return own instanceof Collection ? Collections.emptyList() : Collections.singletonList(own);
        }
        Object head = row.get(path.substring(0, dot));
        String rest = path.substring(dot + 1);
        List<Object> result = new ArrayList<>();
        if (head instanceof Collection) {
            for (Object sub : (Collection<?>) head) {
                result.addAll(values((DynamicObject) sub, rest));
            }
        } else if (head instanceof DynamicObject) {
            result.addAll(values((DynamicObject) head, rest));
        } else {
            result.add(row.get(path));
        }
        return result;
    }

    private boolean matches(Object actual) {
        switch (compareOp) {
            case "=":
                return same(actual, value);
            case "!=":
            case "<>":
                return !same(actual, value);
            case "in":
                return elements(value).stream().anyMatch(v -> same(actual, v));
            case "not in":
                return elements(value).stream().noneMatch(v -> same(actual, v));
            case "like":
                // like maps only % to .*, and the rest of the pattern is read as a Java regular
                // expression over the whole value.
                return actual != null && actual.toString().matches(value.toString().replace("%", ".*"));
            default:
                int cmp = compare(actual, value);
                return actual != null && value != null && ("<".equals(compareOp) ? cmp < 0 : "<=".equals(compareOp)
                        ? cmp <= 0 : ">".equals(compareOp) ? cmp > 0 : cmp >= 0);
        }
    }

    private static Collection<?> elements(Object value) {
        if (value instanceof Collection) {
            return (Collection<?>) value;
        }
        return value instanceof Object[] ? Arrays.asList((Object[]) value) : Collections.singletonList(value);
    }

    private static Object plain(Object value) {
        return value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value;
    }

    private static boolean same(Object actual, Object expected) {
        Object a = plain(actual);
        Object b = plain(expected);
        if (a == null || b == null) {
            return a == b;
        }
        if (a instanceof Number && b instanceof Number) {
            return new BigDecimal(a.toString()).compareTo(new BigDecimal(b.toString())) == 0;
        }
        return a.toString().equals(b.toString());
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static int compare(Object actual, Object expected) {
        Object a = plain(actual);
        Object b = plain(expected);
        if (a == null || b == null) {
            return 0;
        }
        if (a instanceof Number && b instanceof Number) {
            return new BigDecimal(a.toString()).compareTo(new BigDecimal(b.toString()));
        }
        if (a instanceof Date && b instanceof Date) {
            return ((Date) a).compareTo((Date) b);
        }
        return a instanceof Comparable ? ((Comparable) a).compareTo(b) : a.toString().compareTo(b.toString());
    }

    @Override
    public String toString() {
        return property + " " + compareOp + " " + value + (ands.isEmpty() ? "" : " and " + ands);
    }
}
