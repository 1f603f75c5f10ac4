/*
 * Callback for a model call made for another microservice. Besides the shared LLMParsedMessage
 * fields, it names the target cloud, app, service and method as separate strings. All four must be
 * set for the result to be delivered.
 */
package kd.ai.gai.core.engine.message.llmcallback;

/**
 * 微服务调用的回调：结果交给调用方的微服务 cloudId/appId/serviceName.methodName
 */
public class MserviceLLMCallbackMessage extends LLMParsedMessage {

    private String cloudId;
    private String appId;
    private String serviceName;
    /**
     * Kept apart from serviceName, so the two are set on their own.
     */
    private String methodName;

    public String getCloudId() {
        return cloudId;
    }

    public void setCloudId(String cloudId) {
        this.cloudId = cloudId;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getServiceName() {
        return serviceName;
    }

    public void setServiceName(String serviceName) {
        this.serviceName = serviceName;
    }

    public String getMethodName() {
        return methodName;
    }

    public void setMethodName(String methodName) {
        this.methodName = methodName;
    }
}
