// Stand-in for a Milvus 2.2 vector database server (reached through milvus-sdk-java 2.2.9): a
// gRPC server on a loopback port holding its collections in memory.
package kd.ai.standin.milvus;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.google.protobuf.ByteString;
import com.google.protobuf.InvalidProtocolBufferException;

import io.grpc.Server;
import io.grpc.netty.shaded.io.grpc.netty.NettyServerBuilder;
import io.grpc.stub.StreamObserver;
import io.milvus.grpc.BoolResponse;
import io.milvus.grpc.CollectionSchema;
import io.milvus.grpc.CreateCollectionRequest;
import io.milvus.grpc.CreateIndexRequest;
import io.milvus.grpc.DataType;
import io.milvus.grpc.DeleteRequest;
import io.milvus.grpc.DescribeCollectionRequest;
import io.milvus.grpc.DescribeCollectionResponse;
import io.milvus.grpc.DropCollectionRequest;
import io.milvus.grpc.ErrorCode;
import io.milvus.grpc.FieldSchema;
import io.milvus.grpc.HasCollectionRequest;
import io.milvus.grpc.IDs;
import io.milvus.grpc.InsertRequest;
import io.milvus.grpc.KeyValuePair;
import io.milvus.grpc.LoadCollectionRequest;
import io.milvus.grpc.LongArray;
import io.milvus.grpc.MilvusServiceGrpc;
import io.milvus.grpc.MutationResult;
import io.milvus.grpc.PlaceholderGroup;
import io.milvus.grpc.PlaceholderValue;
import io.milvus.grpc.SearchRequest;
import io.milvus.grpc.SearchResultData;
import io.milvus.grpc.SearchResults;
import io.milvus.grpc.ShowCollectionsRequest;
import io.milvus.grpc.ShowCollectionsResponse;
import io.milvus.grpc.ShowType;
import io.milvus.grpc.Status;
import io.milvus.grpc.StringArray;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Stand-in for a Milvus 2.2 vector database server: a gRPC server on a loopback port that speaks
 * the Milvus proto (the milvus-sdk-java 2.2.9 service) and keeps its collections in memory
 * ({@link StandInCollection}). It answers the RPCs that the SDK makes for the project's Milvus
 * calls (collections, index, load, insert, search, delete, drop); every other RPC stays
 * UNIMPLEMENTED. Any user name and password are accepted (the
 * authorization header is not checked). Searches are exhaustive: L2 (squared distance, as Milvus
 * reports it) over the rows that pass the filter expression.
 *
 * <pre>
 * MilvusStandInServer server = MilvusStandInServer.start();
 * System.setProperty("milvus.host", "127.0.0.1");
 * System.setProperty("milvus.port", String.valueOf(server.getPort()));
 * System.setProperty("milvus.user", "any");
 * System.setProperty("milvus.passwd", "any");
 * ...
 * server.stop();
 * </pre>
 */
public class MilvusStandInServer extends MilvusServiceGrpc.MilvusServiceImplBase {

    private final Map<String, StandInCollection> collections = new ConcurrentHashMap<>();
    private final AtomicLong ids = new AtomicLong(440000000000000000L);
    private Server server;

    /**
     * Starts a server on a free port of 127.0.0.1 and returns it running.
     */
    public static MilvusStandInServer start() {
        return start(0);
    }

    /**
     * Starts a server on the given port of 127.0.0.1 (0: a free one) and returns it running.
     * The project keeps one Milvus client for the whole JVM, so a server started again for the
     * same JVM has to take the port of the first one.
     */
    public static MilvusStandInServer start(int port) {
        MilvusStandInServer standIn = new MilvusStandInServer();
        try {
            standIn.server = NettyServerBuilder
                    .forAddress(new InetSocketAddress(InetAddress.getLoopbackAddress(), port))
                    .addService(standIn)
                    .maxInboundMessageSize(64 * 1024 * 1024)
                    .build()
                    .start();
        } catch (IOException e) {
            throw new IllegalStateException("Milvus stand-in could not start: " + e.getMessage(), e);
        }
        return standIn;
    }

    public int getPort() {
        return server.getPort();
    }

    /**
     * Stops the server and forgets every collection.
     */
    public void stop() {
        if (server != null) {
            server.shutdownNow();
            try {
                server.awaitTermination(5, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        collections.clear();
    }

    // ---------------------------------------------------------------- helpers

    private static Status ok() {
        return Status.newBuilder().setErrorCode(ErrorCode.Success).build();
    }

    private static Status error(ErrorCode code, String reason) {
        return Status.newBuilder().setErrorCode(code).setReason(reason).build();
    }

    private static Status notFound(String name) {
        return error(ErrorCode.CollectionNotExists, "can't find collection: " + name);
    }

    private static <T> void reply(StreamObserver<T> observer, T value) {
        observer.onNext(value);
        observer.onCompleted();
    }

    private static long now() {
        return System.currentTimeMillis() << 18;
    }

    private static IDs intIds(List<Object> keys) {
        LongArray.Builder longs = LongArray.newBuilder();
        StringArray.Builder strings = StringArray.newBuilder();
        for (Object k : keys) {
            if (k instanceof Long) {
                longs.addData((Long) k);
            } else {
                strings.addData(String.valueOf(k));
            }
        }
        return strings.getDataCount() > 0 ? IDs.newBuilder().setStrId(strings).build()
                : IDs.newBuilder().setIntId(longs).build();
    }

    // ---------------------------------------------------------------- collections

    @Override
    public void hasCollection(HasCollectionRequest request, StreamObserver<BoolResponse> observer) {
        reply(observer, BoolResponse.newBuilder().setStatus(ok())
                .setValue(collections.containsKey(request.getCollectionName())).build());
    }

    @Override
    public void createCollection(CreateCollectionRequest request, StreamObserver<Status> observer) {
        String name = request.getCollectionName();
        CollectionSchema schema;
        try {
            schema = CollectionSchema.parseFrom(request.getSchema());
        } catch (InvalidProtocolBufferException e) {
            reply(observer, error(ErrorCode.IllegalArgument, "schema cannot be read: " + e.getMessage()));
            return;
        }
        int primaryKeys = 0;
        CollectionSchema.Builder numbered = schema.toBuilder().setName(name).clearFields();
        long fieldId = 100;
        for (FieldSchema f : schema.getFieldsList()) {
            if (f.getIsPrimaryKey()) {
                primaryKeys++;
                if (f.getDataType() != DataType.Int64 && f.getDataType() != DataType.VarChar) {
                    reply(observer, error(ErrorCode.IllegalArgument, "primary key must be Int64 or VarChar: " + f.getName()));
                    return;
                }
            }
            if (f.getDataType() == DataType.FloatVector && StandInCollection.dimOf(f) <= 0) {
                reply(observer, error(ErrorCode.IllegalDimension, "vector field " + f.getName() + " needs a dim"));
                return;
            }
            numbered.addFields(f.toBuilder().setFieldID(fieldId++));
        }
        if (primaryKeys != 1) {
            reply(observer, error(ErrorCode.IllegalArgument, "a collection needs exactly one primary key field"));
            return;
        }
        StandInCollection created = new StandInCollection(ids.incrementAndGet(), name, numbered.build(),
                request.getShardsNum() <= 0 ? 1 : request.getShardsNum());
        if (collections.putIfAbsent(name, created) != null) {
            reply(observer, error(ErrorCode.UnexpectedError, "collection " + name + " already exists"));
            return;
        }
        reply(observer, ok());
    }

    @Override
    public void describeCollection(DescribeCollectionRequest request, StreamObserver<DescribeCollectionResponse> observer) {
        StandInCollection c = collections.get(request.getCollectionName());
        if (c == null) {
            reply(observer, DescribeCollectionResponse.newBuilder().setStatus(notFound(request.getCollectionName())).build());
            return;
        }
        reply(observer, DescribeCollectionResponse.newBuilder()
                .setStatus(ok())
                .setSchema(c.schema)
                .setCollectionID(c.id)
                .setCollectionName(c.name)
                .setShardsNum(c.shardsNum)
                .setCreatedTimestamp(c.createdTimestamp)
                .setCreatedUtcTimestamp(c.createdUtcMillis)
                .build());
    }

    @Override
    public void showCollections(ShowCollectionsRequest request, StreamObserver<ShowCollectionsResponse> observer) {
        ShowCollectionsResponse.Builder b = ShowCollectionsResponse.newBuilder().setStatus(ok());
        List<String> names = request.getCollectionNamesCount() > 0 ? request.getCollectionNamesList()
                : new ArrayList<>(collections.keySet());
        for (String name : names) {
            StandInCollection c = collections.get(name);
            if (c == null) {
                reply(observer, ShowCollectionsResponse.newBuilder().setStatus(notFound(name)).build());
                return;
            }
            if (request.getType() == ShowType.InMemory && !c.loaded) {
                if (request.getCollectionNamesCount() > 0) {
                    reply(observer, ShowCollectionsResponse.newBuilder()
                            .setStatus(error(ErrorCode.UnexpectedError, "collection " + name + " is not loaded")).build());
                    return;
                }
                continue;
            }
            b.addCollectionNames(c.name).addCollectionIds(c.id)
                    .addCreatedTimestamps(c.createdTimestamp).addCreatedUtcTimestamps(c.createdUtcMillis)
                    .addInMemoryPercentages(c.loaded ? 100 : 0).addQueryServiceAvailable(c.loaded);
        }
        reply(observer, b.build());
    }

    @Override
    public void dropCollection(DropCollectionRequest request, StreamObserver<Status> observer) {
        // dropping a collection that does not exist succeeds, as on a Milvus 2.2 server
        collections.remove(request.getCollectionName());
        reply(observer, ok());
    }

    @Override
    public void loadCollection(LoadCollectionRequest request, StreamObserver<Status> observer) {
        StandInCollection c = collections.get(request.getCollectionName());
        if (c == null) {
            reply(observer, notFound(request.getCollectionName()));
            return;
        }
        if (c.indexes.isEmpty()) {
            reply(observer, error(ErrorCode.IndexNotExist, "index not found, collection: " + c.name));
            return;
        }
        c.loaded = true;
        reply(observer, ok());
    }

    // ---------------------------------------------------------------- index

    @Override
    public void createIndex(CreateIndexRequest request, StreamObserver<Status> observer) {
        StandInCollection c = collections.get(request.getCollectionName());
        if (c == null) {
            reply(observer, notFound(request.getCollectionName()));
            return;
        }
        FieldSchema f = c.field(request.getFieldName());
        if (f == null) {
            reply(observer, error(ErrorCode.IllegalArgument, "field " + request.getFieldName() + " not in collection " + c.name));
            return;
        }
        synchronized (c) {
            c.indexes.put(f.getName(), new ArrayList<>(request.getExtraParamsList()));
            c.indexNames.put(f.getName(), request.getIndexName().isEmpty() ? "_default_idx_" + f.getFieldID() : request.getIndexName());
        }
        reply(observer, ok());
    }

    // ---------------------------------------------------------------- data

    @Override
    public void insert(InsertRequest request, StreamObserver<MutationResult> observer) {
        StandInCollection c = collections.get(request.getCollectionName());
        if (c == null) {
            reply(observer, MutationResult.newBuilder().setStatus(notFound(request.getCollectionName())).build());
            return;
        }
        List<Object> keys;
        try {
            keys = c.insert(request.getFieldsDataList(), request.getNumRows());
        } catch (RuntimeException e) {
            reply(observer, MutationResult.newBuilder().setStatus(error(ErrorCode.IllegalArgument, e.getMessage())).build());
            return;
        }
        MutationResult.Builder b = MutationResult.newBuilder().setStatus(ok()).setIDs(intIds(keys))
                .setInsertCnt(keys.size()).setTimestamp(now());
        for (int i = 0; i < keys.size(); i++) {
            b.addSuccIndex(i);
        }
        reply(observer, b.build());
    }

    @Override
    public void delete(DeleteRequest request, StreamObserver<MutationResult> observer) {
        StandInCollection c = collections.get(request.getCollectionName());
        if (c == null) {
            reply(observer, MutationResult.newBuilder().setStatus(notFound(request.getCollectionName())).build());
            return;
        }
        List<Object> keys;
        try {
            keys = c.delete(request.getExpr());
        } catch (RuntimeException e) {
            reply(observer, MutationResult.newBuilder().setStatus(error(ErrorCode.IllegalArgument, e.getMessage())).build());
            return;
        }
        reply(observer, MutationResult.newBuilder().setStatus(ok()).setIDs(intIds(keys))
                .setDeleteCnt(keys.size()).setTimestamp(now()).build());
    }

    @Override
    public void search(SearchRequest request, StreamObserver<SearchResults> observer) {
        StandInCollection c = collections.get(request.getCollectionName());
        if (c == null) {
            reply(observer, SearchResults.newBuilder().setStatus(notFound(request.getCollectionName())).build());
            return;
        }
        try {
            reply(observer, doSearch(c, request));
        } catch (RuntimeException e) {
            reply(observer, SearchResults.newBuilder().setStatus(error(ErrorCode.IllegalArgument, e.getMessage())).build());
        }
    }

    private SearchResults doSearch(StandInCollection c, SearchRequest request) {
        if (!c.loaded) {
            return SearchResults.newBuilder()
                    .setStatus(error(ErrorCode.UnexpectedError, "collection " + c.name + " was not loaded into memory")).build();
        }
        Map<String, String> params = new HashMap<>();
        for (KeyValuePair kv : request.getSearchParamsList()) {
            params.put(kv.getKey(), kv.getValue());
        }
        String annsField = params.get("anns_field");
        FieldSchema vectorField = annsField == null ? null : c.field(annsField);
        if (vectorField == null || vectorField.getDataType() != DataType.FloatVector) {
            throw new IllegalArgumentException("anns_field must name a FloatVector field: " + annsField);
        }
        int topK = Integer.parseInt(params.containsKey("topk") ? params.get("topk").trim() : "10");
        String metric = params.containsKey("metric_type") ? params.get("metric_type") : "L2";
        int offset = 0;
        if (params.containsKey("offset")) {
            offset = Integer.parseInt(params.get("offset").trim());
        } else if (params.get("params") != null && !params.get("params").trim().isEmpty()) {
            JSONObject extra = JSON.parseObject(params.get("params"));
            offset = extra.getIntValue("offset");
        }

        int dim = StandInCollection.dimOf(vectorField);
        List<float[]> queries = new ArrayList<>();
        PlaceholderGroup group;
        try {
            group = PlaceholderGroup.parseFrom(request.getPlaceholderGroup());
        } catch (InvalidProtocolBufferException e) {
            throw new IllegalArgumentException("placeholder group cannot be read: " + e.getMessage());
        }
        for (PlaceholderValue value : group.getPlaceholdersList()) {
            for (ByteString bytes : value.getValuesList()) {
                ByteBuffer buf = bytes.asReadOnlyByteBuffer().order(ByteOrder.LITTLE_ENDIAN);
                int n = bytes.size() / 4;
                if (n != dim) {
                    throw new IllegalArgumentException("query vector has dim " + n + ", field " + vectorField.getName() + " has " + dim);
                }
                float[] q = new float[n];
                for (int i = 0; i < n; i++) {
                    q[i] = buf.getFloat();
                }
                queries.add(q);
            }
        }

        List<List<StandInCollection.Hit>> hits = c.search(vectorField.getName(), queries, metric, topK, offset, request.getDsl());

        FieldSchema pk = c.primaryKey();
        List<Object> keys = new ArrayList<>();
        List<Map<String, Object>> selected = new ArrayList<>();
        SearchResultData.Builder data = SearchResultData.newBuilder().setNumQueries(queries.size()).setTopK(topK);
        for (List<StandInCollection.Hit> perQuery : hits) {
            data.addTopks(perQuery.size());
            for (StandInCollection.Hit hit : perQuery) {
                keys.add(hit.row.get(pk.getName()));
                selected.add(hit.row);
                data.addScores(hit.score);
            }
        }
        data.setIds(intIds(keys));
        for (String out : request.getOutputFieldsList()) {
            FieldSchema f = c.field(out);
            if (f == null) {
                throw new IllegalArgumentException("output field " + out + " not in collection " + c.name);
            }
            data.addFieldsData(c.column(f, selected));
            data.addOutputFields(out);
        }
        return SearchResults.newBuilder().setStatus(ok()).setResults(data).setCollectionName(c.name).build();
    }
}
