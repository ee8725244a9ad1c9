/*
 * Stand-in for the platform's query filter (not its code). Conditions are joined by AND; values
 * compare as a database column would, by their text (5, 5L and "5" are equal). toString gives
 * "prop op value AND ...", which parse reads back, as does a plain "org=100".
 */
package kd.bos.orm.query;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

public class QFilter {
    private static final Pattern CONDITION = Pattern.compile(
            "\\s*(\\w+)\\s*(!=|=|like|in)\\s*('(?:[^']|'')*'|\\([^)]*\\)|[^\\s()]+)\\s*(?:AND\\b|$)");
    private final List<Object[]> conditions = new ArrayList<>();

    public QFilter(String property, String compareType, Object value) {
        and(property, compareType, value);
    }

    public QFilter and(String property, String compareType, Object value) {
        conditions.add(new Object[]{property, compareType, value});
        return this;
    }

    public QFilter and(QFilter filter) {
        conditions.addAll(filter.conditions);
        return this;
    }

    public QFilter[] toArray() {
        return new QFilter[]{this};
    }

    /** Reads an expression of the form that toString gives. */
    public static QFilter parse(String expression) {
        QFilter filter = null;
        Matcher m = CONDITION.matcher(expression);
        int end = 0;
        while (end < expression.length() && m.find(end) && m.start() == end) {
            Object value = literalValue(m.group(3));
            filter = filter == null ? new QFilter(m.group(1), m.group(2), value) : filter.and(m.group(1), m.group(2), value);
            end = m.end();
        }
        if (filter == null || end < expression.length()) {
            throw new IllegalArgumentException("bad filter: " + expression);
        }
        return filter;
    }

    /** True when every condition holds for the row whose fields the getter reads. */
    public boolean test(Function<String, Object> row) {
        for (Object[] c : conditions) {
            Object field = row.apply((String) c[0]);
            String actual = field == null ? null : field.toString();
            Object value = c[2];
            boolean ok;
            switch ((String) c[1]) {
                case "=": ok = actual != null && value != null && actual.equals(value.toString()); break;
                case "!=": ok = actual != null && value != null && !actual.equals(value.toString()); break;
                case "in": ok = actual != null && ((Collection<?>) value).stream().anyMatch(v -> v != null && actual.equals(v.toString())); break;
                case "like": ok = actual != null && actual.matches(Pattern.quote(value.toString()).replace("%", "\\E.*\\Q").replace("_", "\\E.\\Q")); break;
                // Any compare type other than these four throws in this stub, unlike the
                // platform's QFilter, which also accepts others such as ">", "<=" and "not in".
                default: throw new IllegalArgumentException("unsupported compare type: " + c[1]);
            }
            if (!ok) {
                return false;
            }
        }
        return true;
    }

    private static String literal(Object value) {
        if (value instanceof Collection) {
            return ((Collection<?>) value).stream().map(QFilter::literal).collect(Collectors.joining(",", "(", ")"));
        }
        if (value == null || value instanceof Number || value instanceof Boolean) {
            return String.valueOf(value);
        }
        return "'" + value.toString().replace("'", "''") + "'";
    }

    private static Object literalValue(String text) {
        if (text.startsWith("(")) {
            List<Object> values = new ArrayList<>();
            for (String part : text.substring(1, text.length() - 1).split(",")) {
                values.add(literalValue(part.trim()));
            }
            return values;
        }
        if (text.startsWith("'")) {
            return text.substring(1, text.length() - 1).replace("''", "'");
        }
        return "null".equals(text) ? null : text;
    }

    @Override
    public String toString() {
        return conditions.stream().map(c -> c[0] + " " + c[1] + " " + literal(c[2])).collect(Collectors.joining(" AND "));
    }
}
