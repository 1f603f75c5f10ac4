/*
 * Implements the Milvus operations shared by the embedding-specific DAOs, with subclasses
 * supplying only the dimension, collection name and description. init declares the vector and
 * repo-id fields, creates the collection with an Int64 primary key only when it does not exist
 * yet, builds an IVF_FLAT index with L2 distance only right after such a creation, and then loads
 * the collection so it can be searched. Inserts send column-oriented id, repo-id and vector lists;
 * searches filter on repository ids and cap the number of hits; deletes match on the primary key.
 * Every call uses the one client held by MilvusClientFactory.
 */
package kd.ai.gai.core.service.milvus;

import com.alibaba.fastjson.JSON;

import io.milvus.client.MilvusServiceClient;
import io.milvus.grpc.DataType;
import io.milvus.grpc.MutationResult;
import io.milvus.grpc.SearchResults;
import io.milvus.param.IndexType;
import io.milvus.param.MetricType;
import io.milvus.param.R;
import io.milvus.param.RpcStatus;
import io.milvus.param.collection.CreateCollectionParam;
import io.milvus.param.collection.DropCollectionParam;
import io.milvus.param.collection.FieldType;
import io.milvus.param.collection.HasCollectionParam;
import io.milvus.param.collection.LoadCollectionParam;
import io.milvus.param.dml.DeleteParam;
import io.milvus.param.dml.InsertParam;
import io.milvus.param.dml.SearchParam;
import io.milvus.param.index.CreateIndexParam;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import kd.ai.gai.core.Constant;
import kd.ai.gai.core.domain.dto.Chunk;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * milvus 的增删改查
 */
public  abstract class  MilvusBaseDao<T> implements IMilvusDao {

    private static Log log = LogFactory.getLog(MilvusBaseDao.class);

    /**
     * Number of hits used when a caller does not pass a top value.
     */
    private static final int SEARCH_K = 5;

    /**
     * Upper bound on hits per search; search clamps any larger top value down to this.
     */
    private static final int MAX_TOP = 20;

    /**
     * nprobe sets how many IVF clusters each query scans; it pairs with the nlist used when the
     * index is built.
     */
    private static final String SEARCH_PARAM = "{\"nprobe\":10, \"offset\":0}";


    /**
     * The index is requested asynchronously (sync mode off), so this can return before the index
     * is finished. It is only called from init, right after a new collection has been created.
     */
    public void createIndex(){
        final CreateIndexParam createIndexParam = CreateIndexParam.newBuilder()
                .withCollectionName(getCollectionName()).withFieldName(Constant.RepoVector.F_VECTOR).withIndexType(IndexType.IVF_FLAT)
                .withMetricType(MetricType.L2).withExtraParam(getDimensionParam()).withSyncMode(Boolean.FALSE)
                .build();
        doCreateIndex(createIndexParam);
    }



    /**
     * Uses the vector dimension as the IVF cluster count, so a 384-dimension DAO builds with
     * {"nlist":384}.
     */
    private String getDimensionParam(){
        return String.format("{\"nlist\":%s}", getDimension());
    }
    public List<Long> searchIds(List<Float> vector, List<Long> repoIdList){
        return searchIds(vector, repoIdList, SEARCH_K);
    }
    /**
     * Returns the primary keys of the first query's hits, ordered as Milvus ranks them. It returns
     * null when search returns null, that is, for an empty repo list or a failed call.
     */
    public List<Long> searchIds(List<Float> vector, List<Long> repoIdList, int top){
        SearchResults results = this.search(vector, repoIdList, top);
        if (results != null){
            return results.getResults().getIds().getIntId().getDataList();
        }
        return null;
    }
    public SearchResults search(List<Float> vector, List<Long> repoIdList) {
        return this.search(vector, repoIdList, SEARCH_K);
    }

    @Override
    public MilvusServiceClient getClient() {
        // Every DAO shares the single client from the factory; the first call here triggers the
        // factory's lazy connection setup.
        return MilvusClientFactory.getClient();
    }

    /**
     * Field order matters only to the collection schema: the primary key is added by
     * doCreateCollection, and this list adds the vector and the repo id.
     */
    @Override
    public void init() {
        //创建、加载集合
        List<FieldType> fieldTypeList = new ArrayList<>();
        FieldType fieldVector = FieldType.newBuilder()
                .withName(Constant.RepoVector.F_VECTOR)
                .withDataType(DataType.FloatVector)
                .withDimension(getDimension())
                .withAutoID(false)
                .build();
        fieldTypeList.add(fieldVector);
        FieldType repoId = FieldType.newBuilder()
                .withName(Constant.RepoVector.F_REPO_ID)
                .withDataType(DataType.Int64)
                .build();
        fieldTypeList.add(repoId);
        // The index is built only when this call created the collection; an existing collection
        // keeps whatever index it already has.
        if (doCreateCollection(fieldTypeList)){
            log.info("collectionName:{} milvus createIndex start", getCollectionName());
            this.createIndex();
            log.info("collectionName:{} milvus createIndex end", getCollectionName());
        }
        log.info("collectionName:{} milvus doLoadCollection start", getCollectionName());
        // Loading runs whether or not the collection was just created, because search needs the
        // collection loaded into memory.
        this.doLoadCollection();
        log.info("collectionName:{} milvus doLoadCollection end", getCollectionName());
    }

    @Override
    public void doCreateIndex(CreateIndexParam requestParam){
        MilvusServiceClient milvusServiceClient = this.getClient();
        if (milvusServiceClient == null){
            return;
        }
        R<RpcStatus> indexResult = milvusServiceClient.createIndex(requestParam);
        log.info("{} 索引 {} 创建完成，result：{}", getCollectionName(), requestParam.getCollectionName(), indexResult);
    }
    @Override
    public boolean doCreateCollection(List<FieldType> fieldTypeList){
        log.info("milvus doCreateCollection start ");
        MilvusServiceClient milvusServiceClient = this.getClient();
        if (milvusServiceClient == null){
            log.info("createCollection milvus未启用");
            return false;
        }
        log.info("milvus hasCollection start ");
        R<Boolean> result = milvusServiceClient.hasCollection(HasCollectionParam.newBuilder()
                .withCollectionName(getCollectionName())
                .build());
        // A null result means the existence RPC failed. If the error text mentions username,
        // password or "correct", the shared client is closed and creation stops.
        if (result.getData() == null){
            String message = result.getException().getMessage();
            if (message.contains("username") || message.contains("password") || message.contains("correct") ){
                log.info("createCollection milvus账号密码不对!!!!!!!");
                milvusServiceClient.close();
                return false;
            }
        }
        log.info("milvus hasCollection end result:{} ", result);
        if (result.getData() == Boolean.TRUE){
            log.info("{} collection 已经存在，不再重复创建", getCollectionName());
            return false;
        }

        // Two shards are requested for the collection.
        CreateCollectionParam.Builder builder = CreateCollectionParam.newBuilder()
                .withCollectionName(getCollectionName())
                .withDescription(getCollectionDescription())
                .withShardsNum(2); // collection 和 partition 的名称是区分大小写的！！

        // 主键字段 id，不自动生成，由调用方提供
        builder.addFieldType(FieldType.newBuilder()
                .withName(Constant.RepoVector.F_ID)
                .withDataType(DataType.Int64)
                .withPrimaryKey(true)
                .withAutoID(false)
                .build());
        // The id primary key is always added above, so an id field in the caller's list is skipped
        // to avoid declaring it twice.
        for (FieldType fieldType :  fieldTypeList){
            if (!fieldType.getName().equals(Constant.RepoVector.F_ID)){
                builder.addFieldType(fieldType);
            }
        }
        final CreateCollectionParam createCollectionParam = builder.build();
        log.info("{} 创建 开始", getCollectionName());
        R<RpcStatus> createResult = milvusServiceClient.createCollection(createCollectionParam);
        log.info("{} 创建完成，result：{}", getCollectionName(), createResult);
        if (createResult.getStatus() == 0){
            return true;
        }
        return false;
    }

    @Override
    public void doLoadCollection(){
        final MilvusServiceClient milvusServiceClient = this.getClient();
        if (milvusServiceClient == null){
            log.error("loadCollection {} milvusServiceClient 创建失败", getCollectionName());
            return;
        }
        R<RpcStatus> loadResult =  milvusServiceClient.loadCollection(LoadCollectionParam.newBuilder()
                .withCollectionName(getCollectionName())
                .build());

        log.info("loadCollection {} result {}", getCollectionName(), loadResult);
    }

    /**
     * 删除集合，并不立即生效，需要时间
     */
    @Override
    public void delCollection(){
        R<RpcStatus> dropResult =  getClient()
                .dropCollection(DropCollectionParam.newBuilder()
                .withCollectionName(getCollectionName())
                        .build()
                );

        // A non-zero drop status throws, while a successful drop is only logged.
        if (dropResult.getStatus().equals(0)){
            log.info("del  Collection {} result {}", getCollectionName(), dropResult);
        }
        else{
            throw new RuntimeException("加载失败。。。");
        }
    }

    @Override
    public void deleteIndex(DeleteParam deleteParam){
        if (getClient() == null){
            return;
        }
        getClient().delete(deleteParam);
    }


    @Override
    public boolean insert(Chunk chunk){
        List<Long> idList = new ArrayList<>() ;
        List<Long> repoIdList = new ArrayList<>() ;
        List<List<Float>> vectorListList = new ArrayList<>();
        if (chunk == null || chunk.getChunk().isEmpty()){
            throw new KDBizException("分段为空，可能是空文件");
        }

        // Because && binds tighter than ||, this fails on a null vector or on a size that is
        // neither VECTOR_SIZE nor 384. The size check is not tied to this DAO's own getDimension.
        if (chunk.getVector() == null || chunk.getVector().size() != Constant.RepoVector.VECTOR_SIZE && chunk.getVector().size() != 384){
            throw new KDBizException("向量size不对");
        }
        idList.add(chunk.getId());
        repoIdList.add(chunk.getRepositoryId());
        vectorListList.add(chunk.getVector());
        // Milvus takes column-oriented data: each field name maps to a list, and entry i of every
        // list belongs to the same row.
        List<InsertParam.Field> fieldList = new ArrayList<>();
        fieldList.add(new InsertParam.Field(Constant.RepoVector.F_ID, idList));
        fieldList.add(new InsertParam.Field(Constant.RepoVector.F_REPO_ID, repoIdList));
        fieldList.add(new InsertParam.Field(Constant.RepoVector.F_VECTOR, vectorListList));
        final InsertParam insertParam = InsertParam.newBuilder()
                .withCollectionName(getCollectionName())
                .withFields(fieldList)
                .build();
        R<MutationResult> insertResult = getClient().insert(insertParam);
        log.info("milvus batch insert {}", insertResult);
        return insertResult.getStatus() == 0;
    }

    @Override
    public void batchInsert(List<Chunk> chunkList){
        if (chunkList == null || chunkList.isEmpty()){
            throw new KDBizException("分段为空，可能是空文件");
        }

        if (chunkList.get(0).getVector() == null ){
            throw new KDBizException("向量size不对");
        }

        if (chunkList.get(0).getVector().size() != Constant.RepoVector.VECTOR_SIZE && chunkList.get(0).getVector().size() != 384){
            throw new KDBizException("向量size不对");
        }
        int size = chunkList.size();
        List<Long> idList = new ArrayList<>(size) ;
        List<Long> repoIdList = new ArrayList<>(size) ;
        List<List<Float>> vectorListList = new ArrayList<>(size);
        // The three column lists are filled in the same pass, which keeps the id, repo id and
        // vector of each chunk at the same index.
        for (Chunk item : chunkList){
            idList.add(item.getId());
            repoIdList.add(item.getRepositoryId());
            vectorListList.add(item.getVector());
        }

        List<InsertParam.Field> fieldList = new ArrayList<>();
        fieldList.add(new InsertParam.Field(Constant.RepoVector.F_ID, idList));
        fieldList.add(new InsertParam.Field(Constant.RepoVector.F_REPO_ID, repoIdList));
        fieldList.add(new InsertParam.Field(Constant.RepoVector.F_VECTOR, vectorListList));
        final InsertParam insertParam = InsertParam.newBuilder()
                .withCollectionName(getCollectionName())
                .withFields(fieldList)
                .build();
        R<MutationResult> insertResult = getClient().insert(insertParam);
        log.info("milvus batch insert {}", insertResult);
        if (insertResult.getStatus() != 0){
            throw new KDBizException("milvus batch insert err:" + insertResult.getMessage());
        }
    }

    @Override
    public SearchResults search(List<Float> vector, List<Long> repoIdList, int top) {
        log.info("milvus search params,top:{}, repoIdList:{}", top, JSON.toJSONString(repoIdList));
        // A top of 0 becomes 1, and anything above MAX_TOP is cut to it: 3 stays 3, while 50
        // becomes 20.
        int currentTop = top == 0 ? 1 : Math.min(top,  MAX_TOP);
        log.info("milvus search params,exec top:{}",  currentTop);
        //构造
        List<String> search_output_fields = Collections.singletonList(Constant.RepoVector.F_REPO_ID);//设置 相似向量的返回值包含的字段
        List<List<Float>> search_vectors = Collections.singletonList(vector);
        StringBuilder exprBuilder = new StringBuilder();

        // 按知识库 id 过滤：repoId == a or repoId == b ...
        String or = " or ";
        // Builds a filter such as "repoId == 1 or repoId == 2" for [1, 2]. An empty list has
        // nothing to search and gives no results, like a failed search.
        if (repoIdList.isEmpty()) {
            return null;
        }
        for ( Long repoId : repoIdList){
            exprBuilder.append(Constant.RepoVector.F_REPO_ID).append(" == ").append(repoId).append(or);
        }
        // Each id adds a trailing " or ", so the last four characters are cut off. For [1, 2],
        // "... == 1 or ... == 2 or " becomes "... == 1 or ... == 2".
        exprBuilder.delete(exprBuilder.length() - or.length(), exprBuilder.length());
        // L2 here matches the metric used to build the index in createIndex.
        SearchParam searchParam = SearchParam.newBuilder()
                .withCollectionName(getCollectionName())
                .withMetricType(MetricType.L2)// minkowski 距离等于1的时候的曼哈顿距离；minkowski 距离等于2的时候的欧式距离
                .withOutFields(search_output_fields)
                .withTopK(currentTop)
                .withVectors(search_vectors)
                .withVectorFieldName(Constant.RepoVector.F_VECTOR)
                .withExpr(exprBuilder.toString())
                .withParams(SEARCH_PARAM)
                .build();

        //执行搜索
        R<SearchResults> respSearch = getClient().search(searchParam);
        // On a non-zero status the response is logged and null is returned, which searchIds then
        // passes on as null.
        if (respSearch.getStatus() == 0){
            return respSearch.getData();
        }
        log.info("milvus search result {}", respSearch);
        return null;
    }

    @Override
    public void delByIdList(List<Long> idList) {
        if (idList == null || idList.isEmpty()){
            return;
        }
        StringBuilder expr = new StringBuilder(Constant.RepoVector.F_ID);
        expr.append(" in [");
        String idStr = idList.stream().map(String::valueOf).collect(Collectors.joining(","));
        expr.append(idStr);
        expr.append(']');
        final DeleteParam deleteParam = DeleteParam.newBuilder()
                .withCollectionName(getCollectionName())
                .withExpr(expr.toString())
                .build();
        // The delete result is only logged; a failed delete raises nothing.
        final R<MutationResult> r = getClient().delete(deleteParam);
        log.info("milvus del {} ,result {}", expr, r);
    }
}
