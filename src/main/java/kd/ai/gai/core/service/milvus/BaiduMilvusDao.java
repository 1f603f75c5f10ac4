/*
 * Binds the shared Milvus DAO logic to one collection per account for Baidu embedding-v1 vectors.
 * It uses a fixed 384-dimension vector field, and the collection name is rebuilt from the current
 * request on every call.
 */
package kd.ai.gai.core.service.milvus;

import kd.ai.gai.core.domain.dto.Chunk;
import kd.ai.gai.core.enuz.LLM;
import kd.bos.context.RequestContext;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class BaiduMilvusDao extends MilvusBaseDao<Chunk> {

    private static Log log = LogFactory.getLog(BaiduMilvusDao.class);

    @Override
    public int getDimension() {
        // The insert and batchInsert checks in MilvusBaseDao accept 384 as one of only two allowed
        // vector sizes, so this value and those checks must stay in step.
        return 384;
    }

    @Override
    public String getCollectionName() {
        RequestContext rc = RequestContext.get();
        String collection = String.format("M_%s_%s", rc.getAccountId(), LLM.BAIDU_EMBEDDING_V1.getNumber());
        log.info("milvus collectionName：{}", collection);
        return collection;
    }

    @Override
    public String getCollectionDescription() {
        return "repo file chunk baidu 384 dimension vector. ";
    }
}
