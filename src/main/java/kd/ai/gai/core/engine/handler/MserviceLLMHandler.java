/*
 * Sends an asynchronous LLM result back to the micro service that asked for it. The callback
 * message names the target cloud, app, service and method. MserviceResultHelper turns the message
 * into a response map, which is passed as the only argument of that method. A cloud id of "bos" in
 * any letter case goes to a platform service, and any other id goes to that cloud's business
 * service.
 */
package kd.ai.gai.core.engine.handler;

import java.util.Map;

import kd.ai.gai.core.api.mservice.MserviceResultHelper;
import kd.ai.gai.core.engine.IActionCallBack;
import kd.ai.gai.core.engine.message.llmcallback.MserviceLLMCallbackMessage;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.DispatchServiceHelper;

/**
 * 微服务异步回调业务
 */
public class MserviceLLMHandler implements IActionCallBack<MserviceLLMCallbackMessage> {

    private static final Log logger = LogFactory.getLog(MserviceLLMHandler.class);
    private static final String BOS_DOMAIN = "bos";

    @Override
    public void callback(MserviceLLMCallbackMessage callbackMessage) {
        logger.info(String.format("微服务异步回调业务,接收 llm 返回结果：%s", SerializationUtils.toJsonString(callbackMessage)));

        String appId = callbackMessage.getAppId();
        String cloudId = callbackMessage.getCloudId();
        String serviceName = callbackMessage.getServiceName();
        String methodName = callbackMessage.getMethodName();

        Map<String, Object> response = MserviceResultHelper.buildCallMsg(callbackMessage);
        logger.info(String.format("微服务异步回调业务,响应结果：%s", SerializationUtils.toJsonString(response)));
        // The constant is on the left, so a null cloud id takes the business branch instead of
        // throwing.
        if (BOS_DOMAIN.equalsIgnoreCase(cloudId)) {
            DispatchServiceHelper.invokeBOSService(appId, serviceName, methodName, new Object[]{response});
            // The success log runs only after the invoke returns; an exception from the call
            // leaves callback and skips it.
            logger.info("回调bos平台成功");
        } else {
            DispatchServiceHelper.invokeBizService(cloudId, appId, serviceName, methodName, new Object[]{response});
            logger.info("回调业务成功");
        }
    }

}
