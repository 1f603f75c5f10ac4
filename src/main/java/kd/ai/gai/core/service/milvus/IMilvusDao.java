/*
 * Contract for a Milvus-backed store of repository file chunks. Implementations first set up the
 * collection through init, then write chunks and read back the nearest chunks, filtered by
 * repository ids.
 */
package kd.ai.gai.core.service.milvus;

import io.milvus.client.MilvusServiceClient;
import io.milvus.grpc.SearchResults;
import io.milvus.param.collection.FieldType;
import io.milvus.param.dml.DeleteParam;
import io.milvus.param.index.CreateIndexParam;

import java.util.List;

import kd.ai.gai.core.domain.dto.Chunk;

public interface IMilvusDao {

    MilvusServiceClient  getClient();
    /**
     * Expected to run once per DAO before any insert or search, so that the collection exists and
     * is loaded.
     */
    void init();
    int getDimension();
    String getCollectionName();
    String getCollectionDescription();

    void doCreateIndex(CreateIndexParam requestParam);

    boolean doCreateCollection(List<FieldType> fieldTypeList);

    void doLoadCollection();


    /**
     * 删除集合，并不立即生效，需要时间
     */
    void delCollection();


    void deleteIndex(DeleteParam deleteParam);

    boolean insert(Chunk chunk);

    void batchInsert(List<Chunk> chunkList);

    /**
     * The top value is the number of nearest results wanted, and repoIdList limits the matches to
     * those repositories.
     */
    SearchResults search(List<Float> vector, List<Long> repoIdList, int top);


    void delByIdList(List<Long> idList);


}
