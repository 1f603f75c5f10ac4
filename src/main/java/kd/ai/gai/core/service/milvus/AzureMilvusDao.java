/*
 * Binds the shared Milvus DAO logic to one collection per account for Azure ada-002 embeddings.
 * The vector dimension comes from Constant.RepoVector.VECTOR_SIZE, and the collection name is
 * rebuilt from the current request on every call.
 */
package kd.ai.gai.core.service.milvus;

import kd.ai.gai.core.Constant;
import kd.ai.gai.core.domain.dto.Chunk;
import kd.ai.gai.core.enuz.LLM;
import kd.bos.context.RequestContext;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class AzureMilvusDao extends MilvusBaseDao<Chunk> {

    private static Log log = LogFactory.getLog(AzureMilvusDao.class);

    @Override
    public int getDimension(){
         return Constant.RepoVector.VECTOR_SIZE;
    }

    @Override
    public String getCollectionName() {
        RequestContext rc = RequestContext.get();
        // The name is "M_", then the account id, then the embedding model's number, so each
        // account gets its own collection per model. For example, account 100 gives "M_100_"
        // followed by that number.
        String collection = String.format("M_%s_%s", rc.getAccountId(), LLM.AZURE_EMBEDDING_ADA_002.getNumber());
        log.info("milvus collectionName：{}", collection);
        return collection;
    }

    @Override
    public String getCollectionDescription() {
        return "repo file chunk aure 1536 dimension vector. ";
    }
}
