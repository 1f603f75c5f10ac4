/*
 * Lists the module's error codes, each pairing a code string with a message. OK uses "0", the
 * value the response builders compare against to set status. The other codes use the ai.gai.
 * prefix: the 10000 range for configuration, microservice, repository and attachment failures, the
 * 20000 range for input and request checks, and 30001 for the OpenAPI entry.
 */
package kd.ai.gai.core.code;

public enum GaiErrorCode {

    OK("0","success"),

    LANGUAGE_MODEL_INIT_ERROR("ai.gai.10000", "【模型参数-语言模型】参数初始化失败，参数配置为空。"),
    VAR_FIELD_TYPE_INIT_ERROR("ai.gai.10001", "【提示词-变量字段类型】参数初始化失败，参数配置为空。"),
    OUT_FIELD_TYPE_INIT_ERROR("ai.gai.10002","【提示词-输出类型】参数初始化失败，参数配置为空。"),
    EMBEDDING_INIT_ERROR("ai.gai.10003","【知识库-索引方式】参数初始化失败，参数配置为空。"),
    PROMPT_MS_ASYNC_ERROR("ai.gai.10004","【GPT提示-微服务】异步调用异常。"),
    MESSAGE_TYPE_INIT_ERROR("ai.gai.10005","【消息配置-消息类型】参数初始化失败，参数配置为空。"),
    MESSAGE_CALLBACK_ERROR("ai.gai.10006", "【生成式AI-微服务异步调用】大模型回调异常。"),
    OCR_MSERVICE_ERROR("ai.gai.10007", "【生成式AI-OCR预置操作】微服务调用异常。"),
    OCR_OPREATE_ERROR("ai.gai.10008", "【生成式AI-OCR预置操作】操作名称配置错误，操作名称为：ocr。"),
    /**
     * The constant name stands as written; callers refer to it by that name, so renaming it
     * changes every reference.
     */
    PRAMPT_NO_EXIET_ERROR ("ai.gai.10009","GPT提示不存在。"),
    PROMPT_MS_SYNC_ERROR("ai.gai.10010","【GPT提示-微服务】LLM同步调用异常。"),
    REPO_CHUNK_FILE_ERR("ai.gai.10011","【知识库-文件分块】文件不能为空。"),
    REPO_CHUNK_FILE_TYPE_ERR("ai.gai.10012", "【知识库-文件分块】不支持的文件类型。"),
    REPO_CHUNK_METHOD_ERR("ai.gai.10013","【知识库-文件分块】chunk方式暂未支持。"),
    REPO_MILVUES_INIT_ERR("ai.gai.10014", "【向量数据库】连接失败，请检查配置参数。"),
    REPO_FILE_SOURCE_ERR("ai.gai.10015","【知识库-社区】Json文件格式不规范。"),
    ATT_FILE_ERR("ai.gai.10016","【苍穹-附件服务】获取文件IO异常。"),
    MESSAGE_CHAT_SESSION_ERROR("ai.gai.10017", "【生成式AI-微服务调用】调用历史对话异常，参数 chatSessionId 为空。"),
    REPO_FILE_SOURCE_KDCODE_ERR("ai.gai.10018","【知识库-代码生成】训练数据，Json文件格式不规范。"),

    NO_PROMPT_ID("ai.gai.20001", "提示id要大于0."),
    NO_PROMPT("ai.gai.20002", "没有对应提示."),
    NO_USER_INPUT("ai.gai.20003", "用户输入不能为空."),
    OPEN_FLOW_NO_INPUT("ai.gai.20004", "openFlow操作输入预置的 entityNumber 参数不能为空."),
    ERR_MAP_OBJECT("ai.gai.20005", "aicc notify 返回对象转换出错."),
    /**
     * The code string comes from the constant, while the message text is the separate field;
     * callers that match on errors should compare the code, which carries no wording.
     */
    ERR_ENGINECACHE_KEY("ai.gai.20006", "EngineCache 一级缓存key 不为 Null"),

    ERR_OPEN_API("ai.gai.30001", "【GPT提示-OpenAPI】调用异常,请重试");

    /**
     * Set only by the constructor and no setter exists, so each constant's code and message stay
     * fixed.
     */
    private String code;
    private String msg;

    private GaiErrorCode(String code,String msg){
        this.code = code;
        this.msg = msg;
    }

    public String getCode() {
        return code;
    }


    public String getMsg() {
        return msg;
    }

}
