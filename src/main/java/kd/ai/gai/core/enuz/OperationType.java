package kd.ai.gai.core.enuz;

/**
 * 操作的执行端：Client 为前端操作（结果推送给页面执行后再继续流程），Server 为服务端操作。
 */
public enum OperationType {
    Client("client"),
    Server("server");

    private final String value;

    OperationType(String value) {
        this.value = value;
    }

    /**
     * Parses the stored operation type ("client" or "server"). Null or unknown text gives null,
     * which callers treat as not a front-end operation.
     */
    public static OperationType fromValue(String value) {
        for (OperationType type : values()) {
            if (type.value.equals(value)) {
                return type;
            }
        }
        return null;
    }
}
