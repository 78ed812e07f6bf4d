// Stands in for the host platform: the one small evaluator for the expression strings passed to DataSet operations.
package kd.bos.algo;

import java.math.BigDecimal;
import java.math.MathContext;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.function.Function;

/**
 * Parses one select/filter item: field names (dotted allowed), numeric and {@code 'text'} literals, {@code null},
 * {@code + - * /}, comparisons {@code = != <> < <= > >=} (where {@code X = null} means "X is null"),
 * {@code and / or}, parentheses, {@code case when ... then ... [else ...] end} and
 * {@code to_date(value, 'java date pattern')}; an optional alias follows as {@code x as y} or {@code x y}.
 * Integer literals give Long, decimal literals BigDecimal; arithmetic stays Long on Long operands, else BigDecimal.
 * A comparison with a null operand is false; arithmetic with null gives null.
 */
public final class Expression {

    private final String text;
    private final Node root;
    private final String alias;

    private Expression(String text, Node root, String alias) {
        this.text = text;
        this.root = root;
        this.alias = alias;
    }

    public static Expression parse(String text) {
        Parser p = new Parser(text);
        Node root = p.parseExpr();
        String alias = null;
        if (p.peekWord("as")) {
            p.pos++;
            alias = p.expectIdent();
        } else if (p.peek() != null && p.peek().kind == Kind.IDENT) {
            alias = p.expectIdent();
        }
        if (p.peek() != null) {
            throw new IllegalArgumentException("Unexpected '" + p.peek().text + "' in expression: " + text);
        }
        return new Expression(text, root, alias);
    }

    /** The output column name: the alias, else the field name for a bare field, else the text itself. */
    public String getName() {
        if (alias != null) {
            return alias;
        }
        if (root instanceof Column) {
            return ((Column) root).name;
        }
        return text.trim();
    }

    /** Evaluates with field values supplied by {@code fields} (called with the field name as written). */
    public Object eval(Function<String, Object> fields) {
        return root.eval(fields);
    }

    /** The column type the result gets, from the types of the fields read ({@code fieldType} gives them). */
    public DataType getDataType(Function<String, DataType> fieldType) {
        return root.type(fieldType);
    }

    // ------------------------------------------------------------------ values

    static boolean truthy(Object v) {
        Boolean b = Values.toBoolean(v);
        return b != null && b;
    }

    static Object arith(char op, Object a, Object b) {
        if (a == null || b == null) {
            return null;
        }
        if (op == '+' && (a instanceof String || b instanceof String)) {
            return a.toString() + b.toString();
        }
        if (isIntegral(a) && isIntegral(b) && op != '/') {
            long x = ((Number) a).longValue();
            long y = ((Number) b).longValue();
            switch (op) {
                case '+': return x + y;
                case '-': return x - y;
                default: return x * y;
            }
        }
        BigDecimal x = Values.toBigDecimal(a);
        BigDecimal y = Values.toBigDecimal(b);
        switch (op) {
            case '+': return x.add(y);
            case '-': return x.subtract(y);
            case '*': return x.multiply(y);
            default: return x.divide(y, MathContext.DECIMAL128);
        }
    }

    private static boolean isIntegral(Object v) {
        return v instanceof Long || v instanceof Integer || v instanceof Short || v instanceof Byte;
    }

    static Date toDate(Object value, String pattern) {
        if (value == null) {
            return null;
        }
        SimpleDateFormat f = new SimpleDateFormat(pattern);
        String s = value instanceof Date ? f.format((Date) value) : value.toString().trim();
        ParsePosition pos = new ParsePosition(0);
        Date d = f.parse(s, pos);
        if (d == null) {
            throw new IllegalArgumentException("to_date: '" + s + "' does not match '" + pattern + "'");
        }
        return d;
    }

    // ------------------------------------------------------------------ tree

    private interface Node {
        Object eval(Function<String, Object> fields);

        DataType type(Function<String, DataType> fieldType);
    }

    private static final class Literal implements Node {
        final Object value;

        Literal(Object value) {
            this.value = value;
        }

        public Object eval(Function<String, Object> fields) {
            return value;
        }

        public DataType type(Function<String, DataType> fieldType) {
            return value == null ? DataType.ObjectType : DataType.of(value);
        }
    }

    private static final class Column implements Node {
        final String name;

        Column(String name) {
            this.name = name;
        }

        public Object eval(Function<String, Object> fields) {
            return fields.apply(name);
        }

        public DataType type(Function<String, DataType> fieldType) {
            return fieldType.apply(name);
        }
    }

    private static final class Binary implements Node {
        final String op;
        final Node left;
        final Node right;

        Binary(String op, Node left, Node right) {
            this.op = op;
            this.left = left;
            this.right = right;
        }

        public Object eval(Function<String, Object> fields) {
            if ("and".equals(op)) {
                return truthy(left.eval(fields)) && truthy(right.eval(fields));
            }
            if ("or".equals(op)) {
                return truthy(left.eval(fields)) || truthy(right.eval(fields));
            }
            Object a = left.eval(fields);
            Object b = right.eval(fields);
            switch (op) {
                case "+":
                case "-":
                case "*":
                case "/":
                    return arith(op.charAt(0), a, b);
                default:
                    break;
            }
            boolean nullTest = right instanceof Literal && ((Literal) right).value == null;
            if (nullTest && ("=".equals(op) || "!=".equals(op) || "<>".equals(op))) {
                return "=".equals(op) == (a == null);
            }
            Integer c = Values.compare(a, b);
            if (c == null) {
                return false;
            }
            switch (op) {
                case "=": return c == 0;
                case "!=":
                case "<>": return c != 0;
                case "<": return c < 0;
                case "<=": return c <= 0;
                case ">": return c > 0;
                default: return c >= 0;
            }
        }

        public DataType type(Function<String, DataType> fieldType) {
            if ("+-*/".contains(op)) {
                DataType a = left.type(fieldType);
                DataType b = right.type(fieldType);
                if (a == DataType.StringType || b == DataType.StringType) {
                    return "+".equals(op) ? DataType.StringType : DataType.BigDecimalType;
                }
                boolean ints = (a == DataType.LongType || a == DataType.IntegerType)
                        && (b == DataType.LongType || b == DataType.IntegerType);
                return ints && !"/".equals(op) ? DataType.LongType : DataType.BigDecimalType;
            }
            return DataType.BooleanType;
        }
    }

    private static final class Case implements Node {
        final List<Node> whens = new ArrayList<>();
        final List<Node> thens = new ArrayList<>();
        Node otherwise;

        public Object eval(Function<String, Object> fields) {
            for (int i = 0; i < whens.size(); i++) {
                if (truthy(whens.get(i).eval(fields))) {
                    return thens.get(i).eval(fields);
                }
            }
            return otherwise == null ? null : otherwise.eval(fields);
        }

        public DataType type(Function<String, DataType> fieldType) {
            DataType t = null;
            List<Node> results = new ArrayList<>(thens);
            if (otherwise != null) {
                results.add(otherwise);
            }
            for (Node n : results) {
                DataType d = n.type(fieldType);
                if (t == null || t == DataType.ObjectType
                        || (t == DataType.LongType || t == DataType.IntegerType) && d == DataType.BigDecimalType) {
                    t = d;
                }
            }
            return t == null ? DataType.ObjectType : t;
        }
    }

    private static final class Call implements Node {
        final String function;
        final List<Node> args;

        Call(String function, List<Node> args) {
            this.function = function;
            this.args = args;
        }

        public Object eval(Function<String, Object> fields) {
            if ("to_date".equals(function) && args.size() == 2) {
                Object pattern = args.get(1).eval(fields);
                return toDate(args.get(0).eval(fields), pattern.toString());
            }
            throw new IllegalArgumentException("Unsupported function in DataSet expression: " + function);
        }

        public DataType type(Function<String, DataType> fieldType) {
            return DataType.DateType;
        }
    }

    // ------------------------------------------------------------------ parser

    private enum Kind { NUMBER, STRING, IDENT, OP }

    private static final class Token {
        final Kind kind;
        final String text;

        Token(Kind kind, String text) {
            this.kind = kind;
            this.text = text;
        }
    }

    private static final class Parser {
        final String source;
        final List<Token> tokens = new ArrayList<>();
        int pos;

        Parser(String source) {
            this.source = source;
            tokenize(source);
        }

        private void tokenize(String s) {
            int i = 0;
            while (i < s.length()) {
                char c = s.charAt(i);
                if (Character.isWhitespace(c)) {
                    i++;
                } else if (Character.isDigit(c) || (c == '.' && i + 1 < s.length() && Character.isDigit(s.charAt(i + 1)))) {
                    int j = i;
                    while (j < s.length() && (Character.isDigit(s.charAt(j)) || s.charAt(j) == '.')) {
                        j++;
                    }
                    tokens.add(new Token(Kind.NUMBER, s.substring(i, j)));
                    i = j;
                } else if (c == '\'') {
                    StringBuilder sb = new StringBuilder();
                    int j = i + 1;
                    while (true) {
                        if (j >= s.length()) {
                            throw new IllegalArgumentException("Unclosed text literal in expression: " + s);
                        }
                        char d = s.charAt(j);
                        if (d == '\'') {
                            if (j + 1 < s.length() && s.charAt(j + 1) == '\'') {
                                sb.append('\'');
                                j += 2;
                                continue;
                            }
                            break;
                        }
                        sb.append(d);
                        j++;
                    }
                    tokens.add(new Token(Kind.STRING, sb.toString()));
                    i = j + 1;
                } else if (Character.isLetter(c) || c == '_') {
                    int j = i;
                    while (j < s.length() && (Character.isLetterOrDigit(s.charAt(j)) || s.charAt(j) == '_' || s.charAt(j) == '.')) {
                        j++;
                    }
                    tokens.add(new Token(Kind.IDENT, s.substring(i, j)));
                    i = j;
                } else {
                    String two = i + 1 < s.length() ? s.substring(i, i + 2) : "";
                    if ("!=".equals(two) || "<>".equals(two) || "<=".equals(two) || ">=".equals(two)) {
                        tokens.add(new Token(Kind.OP, two));
                        i += 2;
                    } else if ("+-*/=<>(),".indexOf(c) >= 0) {
                        tokens.add(new Token(Kind.OP, String.valueOf(c)));
                        i++;
                    } else {
                        throw new IllegalArgumentException("Unexpected '" + c + "' in expression: " + s);
                    }
                }
            }
        }

        Token peek() {
            return pos < tokens.size() ? tokens.get(pos) : null;
        }

        boolean peekWord(String word) {
            Token t = peek();
            return t != null && t.kind == Kind.IDENT && t.text.equalsIgnoreCase(word);
        }

        boolean peekOp(String op) {
            Token t = peek();
            return t != null && t.kind == Kind.OP && t.text.equals(op);
        }

        void expectWord(String word) {
            if (!peekWord(word)) {
                throw error("'" + word + "' expected");
            }
            pos++;
        }

        void expectOp(String op) {
            if (!peekOp(op)) {
                throw error("'" + op + "' expected");
            }
            pos++;
        }

        String expectIdent() {
            Token t = peek();
            if (t == null || t.kind != Kind.IDENT) {
                throw error("name expected");
            }
            pos++;
            return t.text;
        }

        IllegalArgumentException error(String what) {
            Token t = peek();
            return new IllegalArgumentException(what + (t == null ? " at end" : " at '" + t.text + "'") + " in expression: " + source);
        }

        Node parseExpr() {
            Node left = parseAnd();
            while (peekWord("or")) {
                pos++;
                left = new Binary("or", left, parseAnd());
            }
            return left;
        }

        Node parseAnd() {
            Node left = parseComparison();
            while (peekWord("and")) {
                pos++;
                left = new Binary("and", left, parseComparison());
            }
            return left;
        }

        Node parseComparison() {
            Node left = parseAdditive();
            Token t = peek();
            if (t != null && t.kind == Kind.OP && ("=".equals(t.text) || "!=".equals(t.text) || "<>".equals(t.text)
                    || "<".equals(t.text) || "<=".equals(t.text) || ">".equals(t.text) || ">=".equals(t.text))) {
                pos++;
                return new Binary(t.text, left, parseAdditive());
            }
            return left;
        }

        Node parseAdditive() {
            Node left = parseMultiplicative();
            while (peekOp("+") || peekOp("-")) {
                String op = peek().text;
                pos++;
                left = new Binary(op, left, parseMultiplicative());
            }
            return left;
        }

        Node parseMultiplicative() {
            Node left = parsePrimary();
            while (peekOp("*") || peekOp("/")) {
                String op = peek().text;
                pos++;
                left = new Binary(op, left, parsePrimary());
            }
            return left;
        }

        Node parsePrimary() {
            Token t = peek();
            if (t == null) {
                throw error("value expected");
            }
            pos++;
            switch (t.kind) {
                case NUMBER:
                    return new Literal(t.text.contains(".") ? (Object) new BigDecimal(t.text) : (Object) Long.valueOf(t.text));
                case STRING:
                    return new Literal(t.text);
                case OP:
                    if ("(".equals(t.text)) {
                        Node inner = parseExpr();
                        expectOp(")");
                        return inner;
                    }
                    pos--;
                    throw error("value expected");
                default:
                    break;
            }
            String word = t.text.toLowerCase(Locale.ROOT);
            if ("null".equals(word)) {
                return new Literal(null);
            }
            if ("case".equals(word)) {
                Case c = new Case();
                while (peekWord("when")) {
                    pos++;
                    c.whens.add(parseExpr());
                    expectWord("then");
                    c.thens.add(parseExpr());
                }
                if (c.whens.isEmpty()) {
                    throw error("'when' expected");
                }
                if (peekWord("else")) {
                    pos++;
                    c.otherwise = parseExpr();
                }
                expectWord("end");
                return c;
            }
            if (peekOp("(")) {
                pos++;
                List<Node> args = new ArrayList<>();
                if (!peekOp(")")) {
                    args.add(parseExpr());
                    while (peekOp(",")) {
                        pos++;
                        args.add(parseExpr());
                    }
                }
                expectOp(")");
                return new Call(word, args);
            }
            return new Column(t.text);
        }
    }
}
