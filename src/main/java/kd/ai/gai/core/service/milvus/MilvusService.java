/*
 * Maps each supported embedding model to its DAO and hands it out. On first use, it initialises
 * every DAO, creating and loading their collections. It also offers destroy, which closes the
 * shared Milvus client.
 */
package kd.ai.gai.core.service.milvus;

import io.milvus.client.MilvusServiceClient;

import java.util.EnumMap;
import java.util.Map;

import kd.ai.gai.core.enuz.LLM;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class MilvusService {

    private static Log LOGGER  = LogFactory.getLog(MilvusService.class);

    private MilvusService(){}

    /**
     * Any model without an entry in the map, including null, ends in a KDBizException.
     */
    public static MilvusBaseDao getExecutor(LLM llm){
        LOGGER.info("get milvus getExecutor");
        MilvusBaseDao milvusDao =  Holder.MILVUS_DAO_MAP.get(llm);
        if (milvusDao != null){
            return milvusDao;
        }

        throw new KDBizException("不支持的Embdedding模型");
    }
    /**
     * Closes the client that every DAO shares through the factory, which holds that one instance
     * for the life of the process.
     */
    public static void destroy(){
        MilvusServiceClient milvusServiceClient = MilvusClientFactory.getClient();
        milvusServiceClient.close();
    }
    /**
     * The first getExecutor call runs init for the Azure DAO and then the Baidu DAO. Their
     * collection names are built from the account of that first request. An exception in either
     * init aborts class initialisation.
     */
    private static class Holder {
        private static final Map<LLM, MilvusBaseDao> MILVUS_DAO_MAP = new EnumMap<>(LLM.class);
        static {
            LOGGER.info("milvus azureMilvusDao init start");
            AzureMilvusDao azureMilvusDao =  new AzureMilvusDao();
            azureMilvusDao.init();
            MILVUS_DAO_MAP.put(LLM.AZURE_EMBEDDING_ADA_002, azureMilvusDao);
            LOGGER.info("milvus azureMilvusDao init end");
            LOGGER.info("milvus baiduMilvusDao init start");
            BaiduMilvusDao baiduMilvusDao =  new BaiduMilvusDao();
            baiduMilvusDao.init();
            MILVUS_DAO_MAP.put(LLM.BAIDU_EMBEDDING_V1, baiduMilvusDao);
            LOGGER.info("milvus baiduMilvusDao init end");
        }
    }
}
