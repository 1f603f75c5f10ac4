// Stand-in for a Milvus 2.2 vector database server (reached through milvus-sdk-java 2.2.9): a
// gRPC server on a loopback port holding its collections in memory.
package kd.ai.standin.milvus;

import com.google.protobuf.ByteString;
import com.google.protobuf.InvalidProtocolBufferException;

import io.grpc.Server;
import io.grpc.netty.shaded.io.grpc.netty.NettyServerBuilder;
import io.grpc.stub.StreamObserver;
import io.milvus.grpc.BoolResponse;
import io.milvus.grpc.CollectionSchema;
import io.milvus.grpc.CreateCollectionRequest;
import io.milvus.grpc.CreateIndexRequest;
import io.milvus.grpc.DeleteRequest;
import io.milvus.grpc.DescribeCollectionRequest;
import io.milvus.grpc.DescribeCollectionResponse;
import io.milvus.grpc.DropCollectionRequest;
import io.milvus.grpc.ErrorCode;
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
import io.milvus.grpc.Status;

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

/**
 * Stand-in for a Milvus 2.2 vector database server: a gRPC server on a loopback port that speaks
 * the Milvus proto (the milvus-sdk-java 2.2.9 service) and keeps its collections in memory
 * ({@link StandInCollection}). It answers the RPCs that the SDK makes for the project's Milvus
 * calls (collections, index, load, insert, search, delete, drop); every other RPC stays
 * UNIMPLEMENTED. Requests are taken as the SDK sends them after its own checks (schema, row
 * counts, vector dims). Any user name and password are accepted (the authorization header is not
 * checked). Searches are exhaustive: L2 (squared distance, as Milvus reports it) over the rows
 * that pass the filter expression. The server runs until the JVM exits.
 *
 * <pre>
 * MilvusStandInServer server = MilvusStandInServer.start();
 * System.setProperty("milvus.host", "127.0.0.1");
 * System.setProperty("milvus.port", String.valueOf(server.getPort()));
 * System.setProperty("milvus.user", "any");
 * System.setProperty("milvus.passwd", "any");
 * </pre>
 */
public class MilvusStandInServer extends MilvusServiceGrpc.MilvusServiceImplBase {

    private final Map<String, StandInCollection> collections = new ConcurrentHashMap<>();
    private Server server;

    /**
     * Starts a server on a free port of 127.0.0.1 and returns it running.
     */
    public static MilvusStandInServer start() {
        MilvusStandInServer standIn = new MilvusStandInServer();
        try {
            standIn.server = NettyServerBuilder
                    .forAddress(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0))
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

    private static IDs intIds(List<Long> keys) {
        return IDs.newBuilder().setIntId(LongArray.newBuilder().addAllData(keys)).build();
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
        if (collections.putIfAbsent(name, new StandInCollection(schema)) != null) {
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
        reply(observer, DescribeCollectionResponse.newBuilder().setStatus(ok()).setSchema(c.schema).build());
    }

    /**
     * The SDK asks for one collection (type InMemory) while it waits for a load to finish.
     */
    @Override
    public void showCollections(ShowCollectionsRequest request, StreamObserver<ShowCollectionsResponse> observer) {
        ShowCollectionsResponse.Builder b = ShowCollectionsResponse.newBuilder().setStatus(ok());
        for (String name : request.getCollectionNamesList()) {
            StandInCollection c = collections.get(name);
            if (c == null) {
                reply(observer, ShowCollectionsResponse.newBuilder().setStatus(notFound(name)).build());
                return;
            }
            // Reports 100 percent as soon as loadCollection has run, since the load flag is set at
            // once; a Milvus server loads in the background and can report lower percentages
            // before it finishes.
            b.addCollectionNames(name).addInMemoryPercentages(c.loaded ? 100 : 0);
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
        if (!c.indexed) {
            reply(observer, error(ErrorCode.IndexNotExist, "index not found, collection: " + request.getCollectionName()));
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
        // Only a flag is set. The index type, metric and params of the request are ignored and
        // nothing is built, whereas Milvus builds the requested index; searches here stay
        // exhaustive either way.
        c.indexed = true;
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
        // A row whose primary key is already held replaces the old row here, while a Milvus 2.2
        // server does not deduplicate primary keys and keeps both entities.
        List<Long> keys = c.insert(request.getFieldsDataList(), request.getNumRows());
        reply(observer, MutationResult.newBuilder().setStatus(ok()).setIDs(intIds(keys)).build());
    }

    @Override
    public void delete(DeleteRequest request, StreamObserver<MutationResult> observer) {
        StandInCollection c = collections.get(request.getCollectionName());
        if (c == null) {
            reply(observer, MutationResult.newBuilder().setStatus(notFound(request.getCollectionName())).build());
            return;
        }
        List<Long> keys;
        try {
            keys = c.delete(request.getExpr());
        } catch (RuntimeException e) {
            reply(observer, MutationResult.newBuilder().setStatus(error(ErrorCode.IllegalArgument, e.getMessage())).build());
            return;
        }
        reply(observer, MutationResult.newBuilder().setStatus(ok()).setIDs(intIds(keys)).build());
    }

    @Override
    public void search(SearchRequest request, StreamObserver<SearchResults> observer) {
        StandInCollection c = collections.get(request.getCollectionName());
        if (c == null) {
            reply(observer, SearchResults.newBuilder().setStatus(notFound(request.getCollectionName())).build());
            return;
        }
        if (!c.loaded) {
            reply(observer, SearchResults.newBuilder().setStatus(error(ErrorCode.UnexpectedError,
                    "collection " + request.getCollectionName() + " was not loaded into memory")).build());
            return;
        }
        try {
            reply(observer, doSearch(c, request));
        } catch (RuntimeException | InvalidProtocolBufferException e) {
            reply(observer, SearchResults.newBuilder().setStatus(error(ErrorCode.IllegalArgument, e.getMessage())).build());
        }
    }

    /**
     * Search params as the SDK sends them: {@code anns_field} and {@code topk} are used; the metric
     * is L2 and the offset 0, as MilvusBaseDao asks.
     */
    private SearchResults doSearch(StandInCollection c, SearchRequest request) throws InvalidProtocolBufferException {
        Map<String, String> params = new HashMap<>();
        for (KeyValuePair kv : request.getSearchParamsList()) {
            params.put(kv.getKey(), kv.getValue());
        }
        // Of the search params only topk and anns_field are read. metric_type, params and offset
        // are not looked at, so a request for another metric still gets exact L2 results, unlike
        // Milvus, which applies them.
        int topK = Integer.parseInt(params.get("topk"));

        List<float[]> queries = new ArrayList<>();
        for (PlaceholderValue value : PlaceholderGroup.parseFrom(request.getPlaceholderGroup()).getPlaceholdersList()) {
            for (ByteString bytes : value.getValuesList()) {
                ByteBuffer buf = bytes.asReadOnlyByteBuffer().order(ByteOrder.LITTLE_ENDIAN);
                float[] q = new float[bytes.size() / 4];
                for (int i = 0; i < q.length; i++) {
                    q[i] = buf.getFloat();
                }
                queries.add(q);
            }
        }

        List<List<StandInCollection.Hit>> hits = c.search(params.get("anns_field"), queries, topK, request.getDsl());

        List<Long> keys = new ArrayList<>();
        List<Map<String, Object>> selected = new ArrayList<>();
        SearchResultData.Builder data = SearchResultData.newBuilder().setNumQueries(queries.size()).setTopK(topK);
        for (List<StandInCollection.Hit> perQuery : hits) {
            data.addTopks(perQuery.size());
            for (StandInCollection.Hit hit : perQuery) {
                keys.add(hit.key);
                selected.add(hit.row);
                data.addScores(hit.score);
            }
        }
        data.setIds(intIds(keys));
        // Each output field is built as an Int64 column, so asking for a field of another type
        // ends in an IllegalArgument status, whereas Milvus returns output fields of their own
        // types.
        for (String out : request.getOutputFieldsList()) {
            data.addFieldsData(StandInCollection.column(out, selected));
            data.addOutputFields(out);
        }
        return SearchResults.newBuilder().setStatus(ok()).setResults(data).build();
    }
}
