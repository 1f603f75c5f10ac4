// Stand-in for a collection of a Milvus 2.2 server: part of the in-memory Milvus stand-in
// (MilvusStandInServer).
package kd.ai.standin.milvus;

import io.milvus.grpc.CollectionSchema;
import io.milvus.grpc.DataType;
import io.milvus.grpc.FieldData;
import io.milvus.grpc.FieldSchema;
import io.milvus.grpc.FloatArray;
import io.milvus.grpc.KeyValuePair;
import io.milvus.grpc.LongArray;
import io.milvus.grpc.ScalarField;
import io.milvus.grpc.StringArray;
import io.milvus.grpc.VectorField;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for one Milvus collection (part of the Milvus stand-in server, see
 * {@link MilvusStandInServer}): the schema given at creation and the rows, held in memory and
 * keyed by primary key (an insert with a known key replaces that row). Field types: Int64 and
 * VarChar scalars, FloatVector vectors. Filter expressions: the forms the project builds,
 * {@code f == v} joined by {@code or}, and {@code f in [v1,v2]}.
 */
class StandInCollection {

    final long id;
    final String name;
    final CollectionSchema schema;
    final int shardsNum;
    final long createdTimestamp;
    final long createdUtcMillis;
    volatile boolean loaded;
    /** field name -> index params (index_type, metric_type, params) */
    final Map<String, List<KeyValuePair>> indexes = new LinkedHashMap<>();
    final Map<String, String> indexNames = new HashMap<>();
    private final Map<Object, Map<String, Object>> rows = new LinkedHashMap<>();

    StandInCollection(long id, String name, CollectionSchema schema, int shardsNum) {
        this.id = id;
        this.name = name;
        this.schema = schema;
        this.shardsNum = shardsNum;
        this.createdUtcMillis = System.currentTimeMillis();
        // hybrid timestamp as Milvus forms it: physical milliseconds shifted left by 18 bits
        this.createdTimestamp = createdUtcMillis << 18;
    }

    FieldSchema field(String fieldName) {
        for (FieldSchema f : schema.getFieldsList()) {
            if (f.getName().equals(fieldName)) {
                return f;
            }
        }
        return null;
    }

    FieldSchema primaryKey() {
        for (FieldSchema f : schema.getFieldsList()) {
            if (f.getIsPrimaryKey()) {
                return f;
            }
        }
        return null;
    }

    static int dimOf(FieldSchema f) {
        for (KeyValuePair kv : f.getTypeParamsList()) {
            if ("dim".equals(kv.getKey())) {
                return Integer.parseInt(kv.getValue().trim());
            }
        }
        return -1;
    }

    /**
     * Adds the columns as rows. Returns the primary keys in row order.
     */
    synchronized List<Object> insert(List<FieldData> columns, int numRows) {
        Map<String, List<Object>> byName = new HashMap<>();
        for (FieldData column : columns) {
            FieldSchema f = field(column.getFieldName());
            if (f == null) {
                throw new IllegalArgumentException("field " + column.getFieldName() + " not in collection " + name);
            }
            byName.put(f.getName(), columnValues(f, column));
        }
        FieldSchema pk = primaryKey();
        for (FieldSchema f : schema.getFieldsList()) {
            if (f.getAutoID()) {
                throw new IllegalArgumentException("autoID fields are not supported by the stand-in: " + f.getName());
            }
            List<Object> values = byName.get(f.getName());
            if (values == null) {
                throw new IllegalArgumentException("missing field " + f.getName() + " in insert data");
            }
            if (values.size() != numRows) {
                throw new IllegalArgumentException("field " + f.getName() + " has " + values.size()
                        + " values, expected " + numRows);
            }
        }
        List<Object> keys = new ArrayList<>(numRows);
        for (int i = 0; i < numRows; i++) {
            Map<String, Object> row = new HashMap<>();
            for (Map.Entry<String, List<Object>> e : byName.entrySet()) {
                row.put(e.getKey(), e.getValue().get(i));
            }
            Object key = row.get(pk.getName());
            rows.put(key, row);
            keys.add(key);
        }
        return keys;
    }

    private static List<Object> columnValues(FieldSchema f, FieldData column) {
        List<Object> values = new ArrayList<>();
        switch (f.getDataType()) {
            case Int64:
                values.addAll(column.getScalars().getLongData().getDataList());
                break;
            case VarChar:
            case String:
                values.addAll(column.getScalars().getStringData().getDataList());
                break;
            case FloatVector: {
                int dim = dimOf(f);
                VectorField vf = column.getVectors();
                if (vf.getDim() != dim) {
                    throw new IllegalArgumentException("field " + f.getName() + " expects dim " + dim + ", got " + vf.getDim());
                }
                List<Float> flat = vf.getFloatVector().getDataList();
                for (int start = 0; start + dim <= flat.size(); start += dim) {
                    float[] v = new float[dim];
                    for (int j = 0; j < dim; j++) {
                        v[j] = flat.get(start + j);
                    }
                    values.add(v);
                }
                break;
            }
            default:
                throw new IllegalArgumentException("data type " + f.getDataType() + " is not supported by the stand-in");
        }
        return values;
    }

    /**
     * Deletes the rows matching the expression; returns their primary keys.
     */
    synchronized List<Object> delete(String expr) {
        Expr filter = Expr.parse(expr, this);
        List<Object> deleted = new ArrayList<>();
        for (Map.Entry<Object, Map<String, Object>> e : new ArrayList<>(rows.entrySet())) {
            if (filter.matches(e.getValue())) {
                rows.remove(e.getKey());
                deleted.add(e.getKey());
            }
        }
        return deleted;
    }

    /** One hit of a search: the row and its score. */
    static final class Hit {
        final Map<String, Object> row;
        final float score;

        Hit(Map<String, Object> row, float score) {
            this.row = row;
            this.score = score;
        }
    }

    /**
     * Exhaustive search: L2 gives the squared Euclidean distance (smaller is nearer, as Milvus
     * reports it), IP the inner product (larger is nearer). Returns at most topK hits per
     * query vector after skipping {@code offset}.
     */
    synchronized List<List<Hit>> search(String vectorField, List<float[]> queries, String metric,
                                        int topK, int offset, String expr) {
        Expr filter = Expr.parse(expr, this);
        final boolean ip = "IP".equalsIgnoreCase(metric);
        List<List<Hit>> result = new ArrayList<>();
        for (float[] q : queries) {
            List<Hit> hits = new ArrayList<>();
            for (Map<String, Object> row : rows.values()) {
                if (!filter.matches(row)) {
                    continue;
                }
                float[] v = (float[]) row.get(vectorField);
                if (v == null || v.length != q.length) {
                    continue;
                }
                float score = 0f;
                for (int i = 0; i < q.length; i++) {
                    if (ip) {
                        score += q[i] * v[i];
                    } else {
                        float d = q[i] - v[i];
                        score += d * d;
                    }
                }
                hits.add(new Hit(row, score));
            }
            Collections.sort(hits, (a, b) -> ip ? Float.compare(b.score, a.score) : Float.compare(a.score, b.score));
            int from = Math.min(offset, hits.size());
            int to = Math.min(from + topK, hits.size());
            result.add(new ArrayList<>(hits.subList(from, to)));
        }
        return result;
    }

    /**
     * Builds the column of one field for the given rows (output fields of a search).
     */
    FieldData column(FieldSchema f, List<Map<String, Object>> selected) {
        FieldData.Builder b = FieldData.newBuilder().setFieldName(f.getName()).setType(f.getDataType())
                .setFieldId(f.getFieldID());
        switch (f.getDataType()) {
            case Int64: {
                LongArray.Builder a = LongArray.newBuilder();
                for (Map<String, Object> row : selected) {
                    a.addData((Long) row.get(f.getName()));
                }
                b.setScalars(ScalarField.newBuilder().setLongData(a));
                break;
            }
            case VarChar:
            case String: {
                StringArray.Builder a = StringArray.newBuilder();
                for (Map<String, Object> row : selected) {
                    a.addData((String) row.get(f.getName()));
                }
                b.setScalars(ScalarField.newBuilder().setStringData(a));
                break;
            }
            case FloatVector: {
                int dim = dimOf(f);
                FloatArray.Builder a = FloatArray.newBuilder();
                for (Map<String, Object> row : selected) {
                    for (float x : (float[]) row.get(f.getName())) {
                        a.addData(x);
                    }
                }
                b.setVectors(VectorField.newBuilder().setDim(dim).setFloatVector(a));
                break;
            }
            default:
                throw new IllegalArgumentException("data type " + f.getDataType() + " is not supported by the stand-in");
        }
        return b.build();
    }

    /**
     * The boolean expressions the project sends: {@code a == 1 or a == 2} (also {@code ||}),
     * {@code id in [1,2,3]}; an empty expression matches every row. Values are integers or
     * quoted strings; anything else is refused with IllegalArgumentException.
     */
    static final class Expr {
        /** alternatives; a row matches if one of them matches */
        private final List<Term> terms = new ArrayList<>();

        private static final class Term {
            String field;
            List<Object> values = new ArrayList<>();
        }

        static Expr parse(String expr, StandInCollection coll) {
            Expr result = new Expr();
            if (expr == null || expr.trim().isEmpty()) {
                return result;
            }
            for (String part : expr.trim().split("\\s+or\\s+|\\s*\\|\\|\\s*")) {
                String p = part.trim();
                while (p.startsWith("(") && p.endsWith(")")) {
                    p = p.substring(1, p.length() - 1).trim();
                }
                Term term = new Term();
                int eq = p.indexOf("==");
                if (eq > 0) {
                    term.field = p.substring(0, eq).trim();
                    term.values.add(p.substring(eq + 2).trim());
                } else {
                    java.util.regex.Matcher m = java.util.regex.Pattern
                            .compile("^(\\w+)\\s+in\\s*\\[(.*)\\]$").matcher(p);
                    if (!m.matches()) {
                        throw new IllegalArgumentException("cannot parse expression: " + expr);
                    }
                    term.field = m.group(1);
                    for (String v : m.group(2).split(",")) {
                        if (!v.trim().isEmpty()) {
                            term.values.add(v.trim());
                        }
                    }
                }
                FieldSchema f = coll.field(term.field);
                if (f == null) {
                    throw new IllegalArgumentException("field " + term.field + " not in collection " + coll.name);
                }
                List<Object> typed = new ArrayList<>();
                for (Object raw : term.values) {
                    typed.add(literal(f, (String) raw, expr));
                }
                term.values = typed;
                result.terms.add(term);
            }
            return result;
        }

        private static Object literal(FieldSchema f, String raw, String expr) {
            if (f.getDataType() == DataType.Int64) {
                try {
                    return Long.parseLong(raw);
                } catch (NumberFormatException e) {
                    throw new IllegalArgumentException("not an integer: " + raw + " in " + expr);
                }
            }
            if (f.getDataType() == DataType.VarChar || f.getDataType() == DataType.String) {
                if (raw.length() >= 2 && (raw.startsWith("\"") && raw.endsWith("\"")
                        || raw.startsWith("'") && raw.endsWith("'"))) {
                    return raw.substring(1, raw.length() - 1);
                }
                throw new IllegalArgumentException("not a string literal: " + raw + " in " + expr);
            }
            throw new IllegalArgumentException("field " + f.getName() + " cannot be filtered by the stand-in");
        }

        boolean matches(Map<String, Object> row) {
            if (terms.isEmpty()) {
                return true;
            }
            for (Term t : terms) {
                if (t.values.contains(row.get(t.field))) {
                    return true;
                }
            }
            return false;
        }
    }
}
