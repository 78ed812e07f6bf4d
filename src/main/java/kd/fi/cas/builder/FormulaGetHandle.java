/*
 * Evaluates a text formula against one DynamicObject in a single pass. The inner Parser walks the
 * text by recursive descent and computes each value as soon as it is read, so no syntax tree is
 * built. Precedence runs from or, to and, to not, to one comparison, to a primary. Field names
 * resolve through fldProps to the data object, and dotted paths step into referenced objects. The
 * static helpers shared by the parser reduce referenced objects to their primary key and decide
 * emptiness, equality and ordering across booleans, dates, numbers and text. Syntax and lookup
 * errors are raised as KDBizException through formulaError.
 */
package kd.fi.cas.builder;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;

/**
 * Evaluates a formula against one data object and returns its value.
 * <p>
 * The formula language (as a filter condition builds it): field names (dotted paths walk into
 * referenced objects), 'text' literals, comparisons (= != &gt; &gt;= &lt; &lt;=), and/or/not,
 * parentheses, and the functions contains(a,b), startswith(a,b), endswith(a,b), isnull(a) and
 * in(a, v1, v2, ...). An empty value equals only another empty value; a referenced object compares
 * by its id; numbers and dates compare by value.
 */
public class FormulaGetHandle<T> {

    /**
     * Only read by entityName for error text; it may be null.
     */
    private final ISingleTaskContext context;

    private final String formula;

    private final T defaultValue;

    public FormulaGetHandle(ISingleTaskContext context, String formula, T defaultValue) {
        this.context = context;
        this.formula = formula;
        this.defaultValue = defaultValue;
    }

    /**
     * Evaluates the formula; each field is read through its property in fldProps. Returns the
     * default value when the result is null.
     */
    @SuppressWarnings("unchecked")
    public T GetVchFldValue(Map<String, DynamicProperty> fldProps, DynamicObject data, Map<String, Object> extraValues) {
        // A new Parser per call keeps the read position local, so one handle can evaluate its
        // formula against many data objects.
        Parser parser = new Parser(formula, fldProps, data);
        Object value = parser.parseExpression();
        // Rejects trailing input. For example, "a = 'x' b" evaluates a = 'x' and then fails at b
        // instead of ignoring it.
        parser.expectEnd();
        // Only null is replaced by the default, so a false result stays false. The unchecked cast
        // means a wrong T surfaces only where the caller uses the value.
        return value == null ? defaultValue : (T) value;
    }

    private String entityName() {
        // Falls back to empty text when there is no context or no source entity type.
        return context == null || context.getSrcEntityType() == null ? "" : context.getSrcEntityType().getName();
    }

    private KDBizException formulaError(String detail) {
        // The loaded message takes the formula as %1$s and the detail as %2$s.
        return new KDBizException(String.format(ResManager.loadKDString("公式“%1$s”无法计算：%2$s", "FormulaGetHandle_0",
                "fi-cas-business", new Object[0]), formula, detail));
    }

    /**
     * Recursive-descent parser that evaluates while it parses.
     */
    private class Parser {

        private final String text;
        private final Map<String, DynamicProperty> fldProps;
        private final DynamicObject data;
        /**
         * Index of the next unread character; every accept, read and skip method moves it forward.
         */
        private int pos;

        Parser(String text, Map<String, DynamicProperty> fldProps, DynamicObject data) {
            this.text = text;
            this.fldProps = fldProps;
            this.data = data;
        }

        Object parseExpression() {
            Object left = parseAnd();
            // The right side is always parsed even when the left is already true, because its text
            // must be consumed. The || then only combines the two computed values.
            while (acceptWord("or")) {
                Object right = parseAnd();
                left = toBoolean(left) || toBoolean(right);
            }
            return left;
        }

        private Object parseAnd() {
            Object left = parseNot();
            while (acceptWord("and")) {
                Object right = parseNot();
                left = toBoolean(left) && toBoolean(right);
            }
            return left;
        }

        private Object parseNot() {
            // Recursive, so "not not x" works. A comparison binds tighter, so "not a = b" negates
            // the whole comparison.
            if (acceptWord("not")) {
                return !toBoolean(parseNot());
            }
            return parseComparison();
        }

        private Object parseComparison() {
            Object left = parsePrimary();
            // Two-character operators are tried first, so ">=" is not read as ">" followed by
            // "=...". Only one comparison is taken, so "a = b = c" leaves "= c" for expectEnd to
            // reject.
            String[] ops = {"!=", ">=", "<=", "=", ">", "<"};
            for (String op : ops) {
                if (accept(op)) {
                    Object right = parsePrimary();
                    switch (op) {
                        case "=":
                            return valueEquals(left, right);
                        case "!=":
                            return !valueEquals(left, right);
                        default:
                            Integer cmp = compareValues(left, right);
                            // compareValues gives null for an empty side or an unparseable date.
                            // Every ordering operator is then false, including <= and >=.
                            if (cmp == null) {
                                return false;
                            }
                            // Maps the comparison result to the operator. For example, cmp -1 with
                            // "<=" gives true, and cmp 0 with ">" gives false.
                            return ">".equals(op) ? cmp > 0 : ">=".equals(op) ? cmp >= 0 : "<".equals(op) ? cmp < 0 : cmp <= 0;
                    }
                }
            }
            return left;
        }

        private Object parsePrimary() {
            skipSpaces();
            if (pos >= text.length()) {
                throw formulaError("unexpected end");
            }
            char c = text.charAt(pos);
            if (c == '(') {
                pos++;
                Object value = parseExpression();
                expect(")");
                return value;
            }
            if (c == '\'') {
                return readString();
            }
            // A name starts with a letter or underscore and may contain letters, digits,
            // underscores and dots, so "a.b.c" is read as one name.
            if (Character.isLetter(c) || c == '_') {
                int start = pos;
                while (pos < text.length() && (Character.isLetterOrDigit(text.charAt(pos)) || text.charAt(pos) == '_' || text.charAt(pos) == '.')) {
                    pos++;
                }
                String name = text.substring(start, pos);
                // A name followed by "(" is a call, even with spaces between, since accept skips
                // spaces. Lower-casing with the root locale lets "Contains(" match.
                if (accept("(")) {
                    return callFunction(name.toLowerCase(Locale.ROOT), readArguments());
                }
                return readVariable(name);
            }
            throw formulaError("unexpected '" + c + "' at " + pos);
        }

        private List<Object> readArguments() {
            List<Object> args = new ArrayList<>();
            // At least one argument is always parsed, so "isnull()" fails with an unexpected ')'
            // rather than passing no arguments.
            do {
                args.add(parseExpression());
            } while (accept(","));
            expect(")");
            return args;
        }

        private Object callFunction(String name, List<Object> args) {
            switch (name) {
                case "contains":
                    // An empty value on either side gives false, so contains(x, '') is false even
                    // though every text contains the empty text.
                    return !isEmptyValue(args.get(0)) && !isEmptyValue(args.get(1)) && toText(args.get(0)).contains(toText(args.get(1)));
                case "startswith":
                    return !isEmptyValue(args.get(0)) && !isEmptyValue(args.get(1)) && toText(args.get(0)).startsWith(toText(args.get(1)));
                case "endswith":
                    return !isEmptyValue(args.get(0)) && !isEmptyValue(args.get(1)) && toText(args.get(0)).endsWith(toText(args.get(1)));
                case "isnull":
                    // Blank text counts as empty here, so isnull('  ') is true.
                    return isEmptyValue(args.get(0));
                case "in":
                    // The first argument is tested against each later one with valueEquals. With
                    // no later arguments, in(a) is false.
                    for (int i = 1; i < args.size(); i++) {
                        if (valueEquals(args.get(0), args.get(i))) {
                            return true;
                        }
                    }
                    return false;
                default:
                    throw formulaError("unknown function " + name);
            }
        }

        private Object readVariable(String name) {
            // An exact key, even one containing dots, wins over walking a dotted path.
            if (fldProps != null && fldProps.containsKey(name)) {
                return readProperty(fldProps.get(name), data);
            }
            // Otherwise the first segment resolves through fldProps and each later segment is read
            // by name. For example, "supplier.name" reads the supplier value, then get("name") on
            // it.
            String[] path = name.split("\\.");
            DynamicProperty property = fldProps == null ? null : fldProps.get(path[0]);
            if (property == null) {
                throw formulaError("unknown field " + name + " of " + entityName());
            }
            Object value = readProperty(property, data);
            for (int i = 1; i < path.length; i++) {
                // A null or non-object value partway along the path yields null instead of an
                // error.
                if (!(value instanceof DynamicObject)) {
                    return null;
                }
                value = ((DynamicObject) value).get(path[i]);
            }
            return value;
        }

        private Object readProperty(DynamicProperty property, DynamicObject dataEntity) {
            // Reads by the property's own name, which may differ from the key used in the formula.
            return dataEntity.get(property.getName());
        }

        private String readString() {
            StringBuilder value = new StringBuilder();
            pos++;
            while (pos < text.length()) {
                char c = text.charAt(pos++);
                if (c == '\'') {
                    // A doubled quote inside text is one literal quote, so 'it''s' yields it's.
                    if (pos < text.length() && text.charAt(pos) == '\'') {
                        value.append(c);
                        pos++;
                    } else {
                        return value.toString();
                    }
                } else {
                    value.append(c);
                }
            }
            throw formulaError("unclosed text");
        }

        private boolean peek(String token) {
            skipSpaces();
            // Plain prefix test with no word-boundary check, unlike acceptWord.
            return text.startsWith(token, pos);
        }

        private boolean accept(String token) {
            if (peek(token)) {
                pos += token.length();
                return true;
            }
            return false;
        }

        private boolean acceptWord(String word) {
            skipSpaces();
            int end = pos + word.length();
            // Case-insensitive, and the word must not run on into an identifier character. For
            // example, "order" is not read as "or" followed by "der".
            if (end <= text.length() && text.substring(pos, end).equalsIgnoreCase(word)
                    && (end == text.length() || !(Character.isLetterOrDigit(text.charAt(end)) || text.charAt(end) == '_'))) {
                pos = end;
                return true;
            }
            return false;
        }

        private void expect(String token) {
            if (!accept(token)) {
                throw formulaError("'" + token + "' expected at " + pos);
            }
        }

        void expectEnd() {
            skipSpaces();
            if (pos < text.length()) {
                throw formulaError("unexpected text at " + pos);
            }
        }

        private void skipSpaces() {
            while (pos < text.length() && Character.isWhitespace(text.charAt(pos))) {
                pos++;
            }
        }
    }

    /**
     * Text counts as true only for "true" in any case or exactly "1". A BigDecimal 1.0 prints as
     * "1.0" and is therefore false.
     */
    private static boolean toBoolean(Object value) {
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        if (value == null) {
            return false;
        }
        String text = value.toString().trim();
        return "true".equalsIgnoreCase(text) || "1".equals(text);
    }

    private static Object plain(Object value) {
        if (value instanceof DynamicObject) {
            // A referenced object stands for its primary key in every comparison and text test.
            return ((DynamicObject) value).getPkValue();
        }
        return value;
    }

    private static boolean isEmptyValue(Object value) {
        Object plainValue = plain(value);
        return plainValue == null || plainValue.toString().trim().isEmpty();
    }

    private static String toText(Object value) {
        Object plainValue = plain(value);
        return plainValue == null ? "" : plainValue.toString();
    }

    /**
     * An empty value equals only another empty value, e.g. '' = null is true and '' = 'x' is
     * false.
     */
    private static boolean valueEquals(Object left, Object right) {
        if (isEmptyValue(left) || isEmptyValue(right)) {
            return isEmptyValue(left) && isEmptyValue(right);
        }
        Object a = plain(left);
        Object b = plain(right);
        // A Boolean on either side compares by toBoolean, so a true field equals '1' and 'TRUE'.
        if (a instanceof Boolean || b instanceof Boolean) {
            return toBoolean(a) == toBoolean(b);
        }
        Integer cmp = compareValues(a, b);
        // Falls back to text equality only when compareValues gives null, which here means a date
        // side that does not parse.
        return cmp != null ? cmp == 0 : toText(a).equals(toText(b));
    }

    /**
     * Orders two values as dates, as numbers or as text; null when either is empty.
     */
    private static Integer compareValues(Object left, Object right) {
        if (isEmptyValue(left) || isEmptyValue(right)) {
            return null;
        }
        Object a = plain(left);
        Object b = plain(right);
        // If either side is a Date, the other side is parsed from text; a parse failure makes the
        // values unordered.
        if (a instanceof Date || b instanceof Date) {
            Long dateA = toTime(a);
            Long dateB = toTime(b);
            return dateA == null || dateB == null ? null : dateA.compareTo(dateB);
        }
        BigDecimal numberA = toNumber(a);
        BigDecimal numberB = toNumber(b);
        // Numbers compare by value regardless of scale, so '1.0' = 1 is true. Text is compared
        // lexically only when either side is not a number.
        if (numberA != null && numberB != null) {
            return numberA.compareTo(numberB);
        }
        return toText(a).compareTo(toText(b));
    }

    private static BigDecimal toNumber(Object value) {
        if (value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        try {
            // Accepts anything BigDecimal parses, including exponent forms such as "1e3", after
            // trimming spaces.
            return new BigDecimal(value.toString().trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static Long toTime(Object value) {
        if (value instanceof Date) {
            return ((Date) value).getTime();
        }
        String text = value.toString().trim();
        // Text longer than ten characters is parsed with a time part, shorter text as date only.
        // Both use the default locale and time zone.
        String pattern = text.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd";
        try {
            return new SimpleDateFormat(pattern).parse(text).getTime();
        } catch (ParseException e) {
            return null;
        }
    }
}
