// Stands in for the host platform: the in-memory entity store behind the ORM service helpers. Objects are kept
// per entity name and id as deep copies; loads hand out deep copies, so changes count only once saved.
// Queries give flat rows keyed by the selected text; QFilters are evaluated here.
package kd.bos.stub;

import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;

public final class EntityStore {

    /** The first id handed out after a reset. */
    public static final long FIRST_ID = 100001L;

    private static final Object LOCK = new Object();
    private static final Map<String, LinkedHashMap<Long, DynamicObject>> DATA = new HashMap<>();
    private static long nextId = FIRST_ID;

    static {
        StandIn.onReset(EntityStore::clear);
    }

    private EntityStore() {
    }

    public static void clear() {
        synchronized (LOCK) {
            DATA.clear();
            nextId = FIRST_ID;
        }
    }

    /** A fresh id, unique across all entities of the store (also used by DBServiceHelper.genLongIds). */
    public static long newId() {
        synchronized (LOCK) {
            long id;
            do {
                id = nextId++;
            } while (isUsed(id));
            return id;
        }
    }

    private static boolean isUsed(long id) {
        for (Map<Long, DynamicObject> m : DATA.values()) {
            if (m.containsKey(id)) {
                return true;
            }
        }
        return false;
    }

    private static LinkedHashMap<Long, DynamicObject> table(String entity) {
        return DATA.computeIfAbsent(entity.toLowerCase(), k -> new LinkedHashMap<>());
    }

    // ------------------------------------------------------------------ writes

    /**
     * Stores a copy of the object under its entity name. A new object (no id) and its entry rows without an id
     * get fresh ids, set on the given object too. An object with an id replaces the stored one.
     */
    public static DynamicObject save(DynamicObject obj) {
        String entity = obj.getDataEntityType().getName();
        if (entity == null || entity.isEmpty()) {
            throw new IllegalArgumentException("cannot save an object without an entity name: " + obj);
        }
        synchronized (LOCK) {
            assignIds(obj);
            table(entity).put(EntityValues.toLong(obj.getPkValue()), copy(obj));
        }
        return obj;
    }

    private static void assignIds(DynamicObject obj) {
        Object pk = obj.getPkValue();
        obj.set("id", EntityValues.isEmptyId(pk) ? newId() : EntityValues.toLong(pk));
        for (String name : new ArrayList<>(obj.getPropertyNames())) {
            Object v = obj.getValue(name);
            if (v instanceof DynamicObjectCollection) {
                for (DynamicObject row : (DynamicObjectCollection) v) {
                    assignIds(row);
                }
            }
        }
    }

    /** Removes the stored objects that match all filters; returns how many. */
    public static int delete(String entity, QFilter[] filters) {
        synchronized (LOCK) {
            Map<Long, DynamicObject> t = table(entity);
            int before = t.size();
            t.values().removeIf(o -> matchesAll(filters, o, null));
            return before - t.size();
        }
    }

    // ------------------------------------------------------------------ reads

    /** The stored object itself (not a copy; do not change it), or null. */
    public static DynamicObject find(String entity, Object pk) {
        if (entity == null || entity.isEmpty() || EntityValues.isEmptyId(pk)) {
            return null;
        }
        Long id;
        try {
            id = EntityValues.toLong(pk);
        } catch (RuntimeException e) {
            return null;
        }
        synchronized (LOCK) {
            Map<Long, DynamicObject> t = DATA.get(entity.toLowerCase());
            return t == null ? null : t.get(id);
        }
    }

    /** A copy of the stored object (references refreshed from the store), or null. */
    public static DynamicObject get(String entity, Object pk) {
        DynamicObject o = find(entity, pk);
        return o == null ? null : loaded(o);
    }

    /** Copies of the stored objects matching all filters (a path through an entry matches if any row does). */
    public static List<DynamicObject> load(String entity, QFilter[] filters, String orderBy, int start, int limit) {
        List<Ctx> ctxs = new ArrayList<>();
        synchronized (LOCK) {
            for (DynamicObject o : snapshot(entity)) {
                if (matchesAll(filters, o, null)) {
                    ctxs.add(new Ctx(o, null));
                }
            }
            sort(ctxs, orderBy);
            List<DynamicObject> result = new ArrayList<>();
            for (Ctx c : page(ctxs, start, limit)) {
                result.add(loaded(c.obj));
            }
            return result;
        }
    }

    private static List<DynamicObject> snapshot(String entity) {
        Map<Long, DynamicObject> t = DATA.get(entity.toLowerCase());
        return t == null ? Collections.emptyList() : new ArrayList<>(t.values());
    }

    /**
     * Flat rows: one per stored object, or one per entry row when entry fields are selected. The key of a column
     * is the selected text, or its alias ("x as y", "x y"); literals ('text', numbers) are allowed; a selected
     * reference gives its id. Filters on a selected entry are checked per row, on other entries on any row.
     */
    public static DynamicObjectCollection query(String entity, String fields, QFilter[] filters, String orderBy,
                                                int start, int limit) {
        List<Sel> sels = parseSelect(fields);
        List<Ctx> ctxs = new ArrayList<>();
        synchronized (LOCK) {
            for (DynamicObject o : snapshot(entity)) {
                List<String> entries = new ArrayList<>();
                for (Sel s : sels) {
                    int dot = s.path == null ? -1 : s.path.indexOf('.');
                    if (dot > 0) {
                        String first = s.path.substring(0, dot).toLowerCase();
                        if (o.getValue(first) instanceof DynamicObjectCollection && !entries.contains(first)) {
                            entries.add(first);
                        }
                    }
                }
                for (Map<String, DynamicObject> bound : bindings(o, entries)) {
                    if (matchesAll(filters, o, bound)) {
                        ctxs.add(new Ctx(o, bound));
                    }
                }
            }
            sort(ctxs, orderBy);
            DynamicObjectType rowType = new DynamicObjectType(entity);
            DynamicObjectCollection rows = new DynamicObjectCollection(rowType, null);
            for (Ctx c : page(ctxs, start, limit)) {
                DynamicObject row = new DynamicObject(rowType);
                for (Sel s : sels) {
                    Object v = s.path == null ? s.literal : first(pathValues(c.obj, s.path, c.bound));
                    if (v instanceof DynamicObjectCollection) {
                        v = null;
                    } else if (v instanceof DynamicObject) {
                        v = ((DynamicObject) v).getPkValue();
                    } else if (v instanceof Date) {
                        v = ((Date) v).clone();
                    }
                    row.set(s.key, v);
                }
                rows.add(row);
            }
            return rows;
        }
    }

    /** The column keys of a select text, in order (see {@link #query}). */
    public static List<String> selectKeys(String fields) {
        List<String> keys = new ArrayList<>();
        for (Sel s : parseSelect(fields)) {
            keys.add(s.key);
        }
        return keys;
    }

    private static List<Map<String, DynamicObject>> bindings(DynamicObject o, List<String> entries) {
        List<Map<String, DynamicObject>> result = new ArrayList<>();
        result.add(new HashMap<>());
        for (String e : entries) {
            List<DynamicObject> rows = (DynamicObjectCollection) o.getValue(e);
            List<Map<String, DynamicObject>> next = new ArrayList<>();
            for (Map<String, DynamicObject> b : result) {
                if (rows.isEmpty()) {
                    Map<String, DynamicObject> nb = new HashMap<>(b);
                    nb.put(e, null);
                    next.add(nb);
                }
                for (DynamicObject row : rows) {
                    Map<String, DynamicObject> nb = new HashMap<>(b);
                    nb.put(e, row);
                    next.add(nb);
                }
            }
            result = next;
        }
        return result;
    }

    private static final class Ctx {
        final DynamicObject obj;
        final Map<String, DynamicObject> bound;

        Ctx(DynamicObject obj, Map<String, DynamicObject> bound) {
            this.obj = obj;
            this.bound = bound;
        }
    }

    private static List<Ctx> page(List<Ctx> ctxs, int start, int limit) {
        int from = Math.max(0, Math.min(start, ctxs.size()));
        int to = limit < 0 ? ctxs.size() : (int) Math.min((long) from + limit, ctxs.size());
        return ctxs.subList(from, to);
    }

    /** Sorts by "x", "x asc", "x desc", comma lists; a missing value sorts first. */
    private static void sort(List<Ctx> ctxs, String orderBy) {
        if (orderBy == null || orderBy.trim().isEmpty()) {
            return;
        }
        Comparator<Ctx> cmp = null;
        for (String part : orderBy.split(",")) {
            String[] words = part.trim().split("\\s+");
            if (words[0].isEmpty()) {
                continue;
            }
            String path = words[0];
            boolean desc = words.length > 1 && "desc".equalsIgnoreCase(words[1]);
            Comparator<Ctx> c = (x, y) -> {
                Object a = EntityValues.plain(first(pathValues(x.obj, path, x.bound)));
                Object b = EntityValues.plain(first(pathValues(y.obj, path, y.bound)));
                if (a == null || b == null) {
                    return a == null ? (b == null ? 0 : -1) : 1;
                }
                Integer r = EntityValues.compare(a, b);
                return r == null ? 0 : r;
            };
            if (desc) {
                c = c.reversed();
            }
            cmp = cmp == null ? c : cmp.thenComparing(c);
        }
        if (cmp != null) {
            ctxs.sort(cmp);
        }
    }

    // ------------------------------------------------------------------ select parsing

    private static final class Sel {
        String key;
        String path;
        Object literal;
    }

    private static final Pattern AS = Pattern.compile("(?is)^(.+?)\\s+as\\s+(\\S+)$");
    private static final Pattern SPACE_ALIAS = Pattern.compile("(?s)^(\\S+)\\s+(\\S+)$");
    private static final Pattern INT = Pattern.compile("[-+]?\\d+");
    private static final Pattern DEC = Pattern.compile("[-+]?\\d*\\.\\d+");

    private static List<Sel> parseSelect(String fields) {
        List<Sel> sels = new ArrayList<>();
        if (fields == null) {
            return sels;
        }
        for (String item : splitTopLevel(fields)) {
            item = item.trim();
            if (item.isEmpty()) {
                continue;
            }
            String expr = item;
            String alias = null;
            java.util.regex.Matcher m = AS.matcher(item);
            if (m.matches()) {
                expr = m.group(1).trim();
                alias = m.group(2);
            } else if ((m = SPACE_ALIAS.matcher(item)).matches()) {
                expr = m.group(1);
                alias = m.group(2);
            }
            Sel s = new Sel();
            s.key = alias != null ? alias : expr;
            if (expr.startsWith("'") && expr.endsWith("'") && expr.length() >= 2) {
                s.literal = expr.substring(1, expr.length() - 1).replace("''", "'");
            } else if (INT.matcher(expr).matches()) {
                long l = Long.parseLong(expr);
                s.literal = l == (int) l ? (Object) (int) l : (Object) l;
            } else if (DEC.matcher(expr).matches()) {
                s.literal = new BigDecimal(expr);
            } else {
                s.path = expr;
            }
            sels.add(s);
        }
        return sels;
    }

    private static List<String> splitTopLevel(String text) {
        List<String> parts = new ArrayList<>();
        StringBuilder cur = new StringBuilder();
        boolean quoted = false;
        int depth = 0;
        for (char ch : text.toCharArray()) {
            if (ch == '\'') {
                quoted = !quoted;
            } else if (!quoted && ch == '(') {
                depth++;
            } else if (!quoted && ch == ')') {
                depth--;
            } else if (!quoted && depth == 0 && ch == ',') {
                parts.add(cur.toString());
                cur.setLength(0);
                continue;
            }
            cur.append(ch);
        }
        parts.add(cur.toString());
        return parts;
    }

    // ------------------------------------------------------------------ paths

    private static Object first(List<Object> values) {
        return values.isEmpty() ? null : values.get(0);
    }

    /** The value at a dotted path from the object (the first one when the path runs through an entry). */
    public static Object pathValue(DynamicObject obj, String path) {
        return first(pathValues(obj, path, null));
    }

    /**
     * The values at a dotted path: references are followed (a field the held reference lacks is read from the
     * stored object of its entity and id), entries give one value per row unless the entry is bound to a row.
     */
    public static List<Object> pathValues(DynamicObject obj, String path, Map<String, DynamicObject> bound) {
        if (obj.hasValue(path)) {
            return Collections.singletonList(obj.getValue(path));
        }
        String[] segs = path.split("\\.");
        List<Object> cur = new ArrayList<>();
        int start = 0;
        String firstSeg = segs[0].toLowerCase();
        if (bound != null && segs.length > 1 && bound.containsKey(firstSeg)) {
            cur.add(bound.get(firstSeg));
            start = 1;
        } else {
            cur.add(obj);
        }
        for (int i = start; i < segs.length; i++) {
            String seg = segs[i];
            boolean last = i == segs.length - 1;
            List<Object> next = new ArrayList<>();
            for (Object o : cur) {
                if (!(o instanceof DynamicObject)) {
                    next.add(null);
                    continue;
                }
                DynamicObject d = (DynamicObject) o;
                Object v = d.getValue(seg);
                if (v == null && !d.hasValue(seg)) {
                    DynamicObject stored = find(d.getDataEntityType().getName(), d.getPkValue());
                    if (stored != null && stored != d) {
                        v = stored.getValue(seg);
                    }
                }
                if (v instanceof DynamicObjectCollection) {
                    if (last) {
                        next.add(v);
                    } else {
                        next.addAll((DynamicObjectCollection) v);
                    }
                } else if (!last && v != null && !(v instanceof DynamicObject)) {
                    next.add(EntityValues.isEmptyId(v) ? null : refStub(v));
                } else {
                    next.add(v);
                }
            }
            cur = next;
        }
        return cur;
    }

    /** The object a bare id refers to (its entity is not known): an object holding just the id. */
    public static DynamicObject refStub(Object id) {
        DynamicObject stub = new DynamicObject(new DynamicObjectType(""));
        stub.set("id", id);
        return stub;
    }

    // ------------------------------------------------------------------ filters

    public static boolean matchesAll(QFilter[] filters, DynamicObject obj, Map<String, DynamicObject> bound) {
        if (filters != null) {
            for (QFilter f : filters) {
                if (f != null && !matches(f, obj, bound)) {
                    return false;
                }
            }
        }
        return true;
    }

    public static boolean matches(QFilter f, DynamicObject obj, Map<String, DynamicObject> bound) {
        if (!matchesOne(f, obj, bound)) {
            return false;
        }
        for (QFilter and : f.getAnds()) {
            if (!matches(and, obj, bound)) {
                return false;
            }
        }
        return true;
    }

    private static boolean matchesOne(QFilter f, DynamicObject obj, Map<String, DynamicObject> bound) {
        String op = f.getCP() == null ? "=" : f.getCP().trim().toLowerCase().replaceAll("\\s+", " ");
        for (Object v : pathValues(obj, f.getProperty(), bound)) {
            if (test(EntityValues.plain(v), op, f.getValue())) {
                return true;
            }
        }
        return false;
    }

    private static boolean test(Object v, String op, Object value) {
        switch (op) {
            case "=":
                return equal(v, value);
            case "!=":
                return !equal(v, value);
            case "<":
            case "<=":
            case ">":
            case ">=": {
                Integer c = EntityValues.compare(v, value);
                if (c == null) {
                    return false;
                }
                return op.equals("<") ? c < 0 : op.equals("<=") ? c <= 0 : op.equals(">") ? c > 0 : c >= 0;
            }
            case "in":
                return in(v, value);
            case "not in":
                return !in(v, value);
            case "is not null":
                return v != null;
            default:
                throw new UnsupportedOperationException("QFilter operator not supported by the stand-in: " + op);
        }
    }

    /** A property never set compares as its default: equal to null, 0, "", "0" and false. */
    private static boolean equal(Object v, Object value) {
        if (v == null) {
            return EntityValues.isDefaultValue(value);
        }
        return EntityValues.same(v, value);
    }

    private static boolean in(Object v, Object values) {
        for (Object x : elements(values)) {
            if (equal(v, x)) {
                return true;
            }
        }
        return false;
    }

    private static Collection<?> elements(Object values) {
        if (values == null) {
            return Collections.emptyList();
        }
        if (values instanceof Collection) {
            return (Collection<?>) values;
        }
        if (values.getClass().isArray()) {
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < Array.getLength(values); i++) {
                list.add(Array.get(values, i));
            }
            return list;
        }
        return Collections.singletonList(values);
    }

    // ------------------------------------------------------------------ copies

    /** A deep copy: entry rows and held references are copied too. */
    public static DynamicObject copy(DynamicObject src) {
        return copy(src, new IdentityHashMap<>());
    }

    private static DynamicObject copy(DynamicObject src, IdentityHashMap<DynamicObject, DynamicObject> seen) {
        DynamicObject done = seen.get(src);
        if (done != null) {
            return done;
        }
        DynamicObject c = new DynamicObject(src.getDataEntityType());
        seen.put(src, c);
        for (String name : src.getPropertyNames()) {
            Object v = src.getValue(name);
            if (v instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = (DynamicObjectCollection) v;
                DynamicObjectCollection nc = new DynamicObjectCollection(rows.getDynamicObjectType(), c);
                for (DynamicObject row : rows) {
                    nc.add(copy(row, seen));
                }
                v = nc;
            } else if (v instanceof DynamicObject) {
                v = copy((DynamicObject) v, seen);
            } else if (v instanceof Date) {
                v = ((Date) v).clone();
            }
            c.set(name, v);
        }
        return c;
    }

    /** A copy of a stored object whose held references are replaced by copies of their stored objects. */
    private static DynamicObject loaded(DynamicObject stored) {
        DynamicObject c = copy(stored);
        refresh(c, new LinkedHashSet<>());
        return c;
    }

    private static void refresh(DynamicObject o, Set<DynamicObject> done) {
        if (!done.add(o)) {
            return;
        }
        for (String name : new ArrayList<>(o.getPropertyNames())) {
            Object v = o.getValue(name);
            if (v instanceof DynamicObjectCollection) {
                for (DynamicObject row : (DynamicObjectCollection) v) {
                    refresh(row, done);
                }
            } else if (v instanceof DynamicObject) {
                DynamicObject ref = (DynamicObject) v;
                DynamicObject stored = find(ref.getDataEntityType().getName(), ref.getPkValue());
                if (stored != null) {
                    o.set(name, copy(stored));
                }
            }
        }
    }
}
