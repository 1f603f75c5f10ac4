/*
 * Central catalogue of ErrorCode values for the engine, model calls, chunking, microservice input
 * and plugins. Fixed errors are static final constants. Errors that embed detail are static
 * factories that format the loaded text with String.format. Each localized text comes from
 * ResManager.loadKDString, with the code string as resource key, the Chinese text as default and
 * "ai-gai-core" as project. ResultVoHelper.buildErrMsg(ErrorCode) turns any of these into a
 * front-end error action by sending code and message.
 */
package kd.ai.gai.core.engine;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;

/**
 * 交互引擎相关的错误类
 */
public class Errors {
    private Errors() {

    }

    /**
     * OK uses code "0" and the literal "OK" without going through ResManager.
     */
    public static final ErrorCode OK = new ErrorCode("0", "OK");

    /**
     * Constants load their text once, when the class is initialized; factory methods load it again
     * on every call.
     */
    public static final ErrorCode FLOW_NOT_INIT = new ErrorCode("gai.engine.000001", ResManager.loadKDString( "流程未初始化","gai.engine.000001","ai-gai-core"));


    public static  ErrorCode idNotExisted(String type, int id) {
        // The int id fills the second %s, e.g. idNotExisted("flow", 7) with the default text
        // yields "数据flow[id=7]不存在".
        return new ErrorCode("gai.engine.000002", String.format(ResManager.loadKDString( "数据%s[id=%s]不存在","gai.engine.000002","ai-gai-core"), type, id));
    }

    public static ErrorCode notSupportActionType(String type) {
        return new ErrorCode("gai.engine.000003", String.format(ResManager.loadKDString( "不支持的Action 类型：%s","gai.engine.000003","ai-gai-core"), type));
    }


    public static ErrorCode actionJsonDataError(String errorMsg) {
        return new ErrorCode("gai.engine.000004", String.format(ResManager.loadKDString( "Action JSON 数据错误：%s","gai.engine.000004","ai-gai-core"), errorMsg));
    }

    public static ErrorCode instanceHandlerError(String errorMsg) {
        return new ErrorCode("gai.engine.000005", String.format(ResManager.loadKDString( "实例化handler失败：%s","gai.engine.000005","ai-gai-core"), errorMsg));
    }

    public static ErrorCode handlerNotExistedError(String errorMsg) {
        return new ErrorCode("gai.engine.000006", String.format(ResManager.loadKDString( "Handler类型不存在：%s","gai.engine.000006","ai-gai-core"), errorMsg));
    }

    public static ErrorCode flowNotExistedError(String errorMsg) {
        return new ErrorCode("gai.engine.000007", String.format(ResManager.loadKDString( "流程不存在 id：%s","gai.engine.000007","ai-gai-core"), errorMsg));
    }
    public static ErrorCode flowInstanceNotExistedError(String errorMsg) {
        // Its code is gai.engine.100007, distinct from flowNotExistedError's gai.engine.000007.
        return new ErrorCode("gai.engine.100007", String.format(ResManager.loadKDString( "流程实例不存在 id：%s","gai.engine.100007","ai-gai-core"), errorMsg));
    }

    public static ErrorCode flowNotDataError(String errorMsg) {
        return new ErrorCode("gai.engine.000008", String.format(ResManager.loadKDString( "流程没有编排数据 id：%s","gai.engine.000008","ai-gai-core"), errorMsg));
    }

    public static ErrorCode operationNotExistedError(String errorMsg) {
        return new ErrorCode("gai.engine.000009", String.format(ResManager.loadKDString( "操作数据不存在 id：%s","gai.engine.000009","ai-gai-core"), errorMsg));
    }

    public static ErrorCode promptNotExistedError(String errorMsg) {
        return new ErrorCode("gai.engine.000010", String.format(ResManager.loadKDString( "GPT提示数据不存在 id：%s","gai.engine.000010","ai-gai-core"), errorMsg));
    }

    public static ErrorCode getFlowContextIsNull(String errorMsg) {
        return new ErrorCode("gai.engine.000011", String.format(ResManager.loadKDString( "Context不存在,err：%s","gai.engine.000011","ai-gai-core"), errorMsg));
    }

    /**
     * Takes no detail, so the loaded text is used without String.format.
     */
    public static ErrorCode noUserInputError() {
        return new ErrorCode("gai.engine.000012", ResManager.loadKDString( "用户输入(user_input)没有值.","gai.engine.000012","ai-gai-core"));
    }

    public static ErrorCode internalError(String errorMsg) {
        return new ErrorCode("gai.engine.000013", String.format(ResManager.loadKDString( "系统错误：%s","gai.engine.000013","ai-gai-core"), errorMsg));
    }

    public static final ErrorCode APPCACHE_KEY_ISNULL = new ErrorCode("gai.engine.000014",  ResManager.loadKDString( "APP cache 一级缓存key为空","gai.engine.000014","ai-gai-core"));

    public static final ErrorCode ASSISTANT_NOT_INIT = new ErrorCode("gai.engine.000015",  ResManager.loadKDString( "助手未初始化","gai.engine.000015","ai-gai-core"));



    public static ErrorCode getAppIdError(String pageId, String errMsg) {
        // pageId fills the first placeholder and errMsg the second, so errMsg should name the
        // value that was null, e.g. "appId" gives a text ending "appId is null".
        return new ErrorCode("gai.engine.000016", String.format(ResManager.loadKDString( "获取页面%s的APP ID出错，原因是%s is null","gai.engine.000016","ai-gai-core"), pageId, errMsg));
    }

    public static final ErrorCode ASSISTANT_NO_FLOW = new ErrorCode("gai.engine.000017",  ResManager.loadKDString( "助手没有可用技能","gai.engine.000017","ai-gai-core"));

    public static final ErrorCode ASSISTANT_NO_PROMPT = new ErrorCode("gai.engine.000018",  ResManager.loadKDString( "助手没有定义提示","gai.engine.000018","ai-gai-core"));

    /**
     * From here codes use the gai.llm, gai.chunk, gai.mservie, gai.plugin and gai.mservice
     * prefixes, each numbered within its own prefix.
     */
    public static final ErrorCode LLM_ERROR = new ErrorCode("gai.llm.003001", ResManager.loadKDString( "LLM 大模型处理错误","gai.llm.003001","ai-gai-core"));

    public static final ErrorCode EMBEDDING_ERROR= new ErrorCode("gai.llm.003002", ResManager.loadKDString( "Embedding失败","gai.llm.003002","ai-gai-core"));

    public static final ErrorCode LLM_TIME_OUT_ERROR = new ErrorCode("gai.llm.003003", ResManager.loadKDString( "LLM大模型处理超时","gai.llm.003003","ai-gai-core"));

    public static final ErrorCode CHUNK_CHECK_FILE_ERR = new ErrorCode("gai.chunk.003003", ResManager.loadKDString( "chunk查询文件失败","gai.chunk.003003","ai-gai-core"));

    public static final ErrorCode MSERVICE_NO_ROOT_PAGE_ID = new ErrorCode("gai.mservie.000001", ResManager.loadKDString( "微服务入参RootPageId不能为空","gai.mservie.000001","ai-gai-core"));

    public static final ErrorCode MSERVICE_NO_CHAT_SESSION_ID = new ErrorCode("gai.mservie.000002", ResManager.loadKDString( "RootPageId没有查询到对应的chatSessionId","gai.mservie.000002","ai-gai-core"));

    public static final ErrorCode INPUT_NOT_EMPTY_ERROR = new ErrorCode("gai.plugin.000001", ResManager.loadKDString( "插件指令入参不对","gai.plugin.000001","ai-gai-core"));


    /**
     * Uses the prefix gai.mservice, while MSERVICE_NO_ROOT_PAGE_ID and MSERVICE_NO_CHAT_SESSION_ID
     * use gai.mservie, so a search on one prefix will not find the other.
     */
    public static final ErrorCode M_SERVICE_ERROR = new ErrorCode("gai.mservice.003001", ResManager.loadKDString( "mservice入参错误","gai.mservice.003001","ai-gai-core"));

}
