// Stand-in for a collection of a Milvus 2.2 server: part of the in-memory Milvus stand-in
// (MilvusStandInServer).
package kd.ai.standin.milvus;

import io.milvus.grpc.CollectionSchema;
import io.milvus.grpc.DataType;
import io.milvus.grpc.FieldData;
import io.milvus.grpc.FieldSchema;
import io.milvus.grpc.LongArray;
import io.milvus.grpc.ScalarField;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for one Milvus collection (part of the Milvus stand-in server, see
 * {@link MilvusStandInServer}): the schema given at creation and the rows, held in memory and
 * keyed by the Int64 primary key (an insert with a known key replaces that row). Field types:
 * Int64 scalars and FloatVector vectors, as MilvusBaseDao declares them. Filter expressions: the
 * forms MilvusBaseDao builds, {@code f == v} joined by {@code or}, and {@code f in [v1,v2]}, with
 * integer values.
 */
class StandInCollection {

    private static final Pattern IN = Pattern.compile("^(\\w+)\\s+in\\s*\\[(.*)\\]$");

    final CollectionSchema schema;
    volatile boolean indexed;
    volatile boolean loaded;
    private final String primaryKey;
    private final Map<Long, Map<String, Object>> rows = new LinkedHashMap<>();

    StandInCollection(CollectionSchema schema) {
        this.schema = schema;
        String pk = null;
        for (FieldSchema f : schema.getFieldsList()) {
            if (f.getIsPrimaryKey()) {
                pk = f.getName();
            }
        }
        this.primaryKey = pk;
    }

    /**
     * Adds the columns as rows. Returns the primary keys in row order.
     */
    synchronized List<Long> insert(List<FieldData> columns, int numRows) {
        Map<String, List<Object>> byName = new HashMap<>();
        for (FieldData column : columns) {
            List<Object> values = new ArrayList<>(numRows);
            if (column.hasVectors()) {
                int dim = (int) column.getVectors().getDim();
                List<Float> flat = column.getVectors().getFloatVector().getDataList();
                for (int start = 0; start < flat.size(); start += dim) {
                    float[] v = new float[dim];
                    for (int j = 0; j < dim; j++) {
                        v[j] = flat.get(start + j);
                    }
                    values.add(v);
                }
            } else {
                values.addAll(column.getScalars().getLongData().getDataList());
            }
            byName.put(column.getFieldName(), values);
        }
        List<Long> keys = new ArrayList<>(numRows);
        for (int i = 0; i < numRows; i++) {
            Map<String, Object> row = new HashMap<>();
            for (Map.Entry<String, List<Object>> e : byName.entrySet()) {
                row.put(e.getKey(), e.getValue().get(i));
            }
            Long key = (Long) row.get(primaryKey);
            rows.put(key, row);
            keys.add(key);
        }
        return keys;
    }

    /**
     * Deletes the rows matching the expression; returns their primary keys.
     */
    synchronized List<Long> delete(String expr) {
        Expr filter = Expr.parse(expr);
        List<Long> deleted = new ArrayList<>();
        for (Map.Entry<Long, Map<String, Object>> e : new ArrayList<>(rows.entrySet())) {
            if (filter.matches(e.getValue())) {
                rows.remove(e.getKey());
                deleted.add(e.getKey());
            }
        }
        return deleted;
    }

    /** One hit of a search: the row, its primary key and its score. */
    static final class Hit {
        final Map<String, Object> row;
        final Long key;
        final float score;

        Hit(Map<String, Object> row, Long key, float score) {
            this.row = row;
            this.key = key;
            this.score = score;
        }
    }

    /**
     * Exhaustive search by L2, the squared Euclidean distance (smaller is nearer, as Milvus
     * reports it). Returns at most topK hits per query vector, nearest first.
     */
    synchronized List<List<Hit>> search(String vectorField, List<float[]> queries, int topK, String expr) {
        Expr filter = Expr.parse(expr);
        List<List<Hit>> result = new ArrayList<>();
        for (float[] q : queries) {
            List<Hit> hits = new ArrayList<>();
            for (Map.Entry<Long, Map<String, Object>> e : rows.entrySet()) {
                if (!filter.matches(e.getValue())) {
                    continue;
                }
                float[] v = (float[]) e.getValue().get(vectorField);
                if (v.length != q.length) {
                    throw new IllegalArgumentException("query vector has dim " + q.length + ", field " + vectorField + " has " + v.length);
                }
                float score = 0f;
                for (int i = 0; i < q.length; i++) {
                    float d = q[i] - v[i];
                    score += d * d;
                }
                hits.add(new Hit(e.getValue(), e.getKey(), score));
            }
            Collections.sort(hits, (a, b) -> Float.compare(a.score, b.score));
            result.add(new ArrayList<>(hits.subList(0, Math.min(topK, hits.size()))));
        }
        return result;
    }

    /**
     * Builds the column of one Int64 field for the given rows (output fields of a search).
     */
    static FieldData column(String field, List<Map<String, Object>> selected) {
        LongArray.Builder a = LongArray.newBuilder();
        for (Map<String, Object> row : selected) {
            a.addData((Long) row.get(field));
        }
        return FieldData.newBuilder().setFieldName(field).setType(DataType.Int64)
                .setScalars(ScalarField.newBuilder().setLongData(a)).build();
    }

    /**
     * The boolean expressions MilvusBaseDao sends: {@code repoId == 1 or repoId == 2} and
     * {@code id in [1,2,3]}, with integer values; anything else is refused with
     * IllegalArgumentException.
     */
    private static final class Expr {
        /** alternatives; a row matches if one of them matches */
        private final List<Term> terms = new ArrayList<>();

        private static final class Term {
            String field;
            List<Long> values = new ArrayList<>();
        }

        static Expr parse(String expr) {
            Expr result = new Expr();
            for (String part : expr.trim().split("\\s+or\\s+")) {
                Term term = new Term();
                int eq = part.indexOf("==");
                if (eq > 0) {
                    term.field = part.substring(0, eq).trim();
                    term.values.add(Long.parseLong(part.substring(eq + 2).trim()));
                } else {
                    Matcher m = IN.matcher(part.trim());
                    if (!m.matches()) {
                        throw new IllegalArgumentException("cannot parse expression: " + expr);
                    }
                    term.field = m.group(1);
                    for (String v : m.group(2).split(",")) {
                        term.values.add(Long.parseLong(v.trim()));
                    }
                }
                result.terms.add(term);
            }
            return result;
        }

        boolean matches(Map<String, Object> row) {
            for (Term t : terms) {
                if (t.values.contains(row.get(t.field))) {
                    return true;
                }
            }
            return false;
        }
    }
}
