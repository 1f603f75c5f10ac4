/*
 * Lazily creates the one Milvus client for the process from the tenant's system properties. The
 * host, user and password are required, and the port defaults to 19530.
 */
package kd.ai.gai.core.service.milvus;

import io.milvus.client.MilvusServiceClient;
import io.milvus.param.ConnectParam;

import java.util.concurrent.TimeUnit;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.session.SystemPropertyUtils;

import org.apache.commons.lang3.StringUtils;

public class MilvusClientFactory {

    private static Log LOGGER  = LogFactory.getLog(MilvusClientFactory.class);

    /**
     * The first call loads Holder, and the JVM runs its static block exactly once, even with
     * concurrent callers. Every later call returns the same instance.
     */
    public static MilvusServiceClient getClient(){
        return Holder.milvusServiceClient;
    }
    /**
     * The tenant of the request that first touches this class decides the connection settings for
     * the life of the process.
     */
    private static class Holder {
        private static MilvusServiceClient milvusServiceClient;
        static {
            LOGGER.info( "milvus create client start");
            String tenantId = RequestContext.get().getTenantId();
            String milvusHost = SystemPropertyUtils.getProptyByTenant("milvus.host", tenantId);
            String milvusUser = SystemPropertyUtils.getProptyByTenant("milvus.user", tenantId);
            String milvusPasswd = SystemPropertyUtils.getProptyByTenant("milvus.passwd", tenantId);
            // If any required property is empty, the exception is thrown from static
            // initialisation, so the JVM wraps it and later calls fail with NoClassDefFoundError
            // instead of retrying.
            if (StringUtils.isEmpty(milvusHost)
                    || StringUtils.isEmpty(milvusUser)
                    || StringUtils.isEmpty(milvusPasswd)) {
                throw new KDBizException("需要在mc中配置：milvus.host、milvus.user、milvus.passwd。");
            }
            int milvusPort = SystemPropertyUtils.getInteger(tenantId, "milvus.port", 19530);

            milvusServiceClient = new MilvusServiceClient(ConnectParam.newBuilder()
                    .withHost(milvusHost)
                    .withPort(milvusPort)
                    .withAuthorization(milvusUser, milvusPasswd)
                    .withConnectTimeout(3, TimeUnit.MINUTES)
                    .build());
            milvusServiceClient.withTimeout(2, TimeUnit.MINUTES);
        }
    }
}
