/*
 * Holds the shared keys of the generative AI module: form and field ids for prompts, knowledge
 * repositories and text chunks, cache key prefixes, engine context variable names and microservice
 * service and method names. Nothing here is computed. Every member is a public static final value,
 * grouped into nested classes by the area that reads it. Some literals appear under more than one
 * name, such as the playground control id and the newentry operation, so a changed value has to be
 * repeated in each copy.
 */
package kd.ai.gai.core;

public class Constant {
    //基础类
    public static final String DB_KEY = "aidb";
    public static final String CLOUD_ID = "ai";
    public static final String AICC_APPID = "aicc";
    public static final String GAI_APPID = "gai";
    /**
     * Service name that goes with the method-name constants after it (sync, async, tenant init,
     * instance save, delete and query, stream stop).
     */
    public static final String AICC_SERVICE = "AiccService";
    public static final String AICC_SYNC_METHOD = "syncService";
    public static final String AICC_ASYNC_METHOD = "asyncService";
    public static final String AICC_INIT_TENANT = "initTenant";
    public static final String AICC_DEL_INSTANCE = "deleteInstance";
    public static final String AICC_SAVE_INSTANCE = "saveInstance";
    public static final String AICC_QUERY_INSTANCES = "queryInstance";
    public static final String AICC_STOP_METHOD = "stopStream";
    public static final String GAI_GROUP_NUMBER = "AI_GAI";
    public static final long GAI_GROUP_ID  = 606L;
    public static final String GPT_STREAM = "stream";
    public static final String IS_ENCRYPT = "isEncrypt";
    /**
     * Four field keys, one each for cloud id, app id, service name and method name.
     * AICC_CALLBACK_SERVICE and AICC_CALLBACK_METHOD below supply the service and method values.
     */
    public static final String AICC_CLOUD_ID_FIELD = "notify_ms_cloudid";
    public static final String AICC_APP_ID_FIELD = "notify_ms_appid";
    public static final String AICC_SERVICE_FIELD = "notify_ms_service_name";
    public static final String AICC_METHOD_FIELD = "notify_ms_method_name";
    public static final String AICC_CALLBACK_SERVICE = "GaiCallBackService";
    public static final String AICC_CALLBACK_METHOD = "notify";
    /**
     * Same text as the code of GaiErrorCode.OK, which is "0".
     */
    public static final String OK  = "0";

    public static final String SELF_CONTROL_GAI  = "gpt_gai";
    /**
     * Same value as GaiPrompt.prompt_test_control.
     */
    public static final String SELF_CONTROL_PLAYGROUND = "gai_gpt_playground";

    //缓存 相关
    public static final String CACHE_SEND_PRE = "ai_gai_send_cache_";

    public static final String PROJECT_NAME = "ai-gai-core";

    /**
     * Exact sentinel text, brackets included; any match against it has to use this string
     * unchanged.
     */
    public static final String LLM_DONE = "[DONE]";


    /**
     * Form id plus field and operation keys for the prompt form. Keys prefixed out_ serve the
     * output-variable entry, var_ the input-variable entry and repo_ the repository entry.
     */
    public static class GaiPrompt {
        public static final String form_id = "gai_prompt";
        /**
         * Duplicates Constant.SELF_CONTROL_PLAYGROUND.
         */
        public static final String prompt_test_control  = "gai_gpt_playground";
        public static final String number = "number";
        public static final String name = "name";
        public static final String desc = "desc";
        public static final String ispreset = "ispreset";
        public static final String isencrypted = "isencrypted";

        public static final String result = "result";
        public static final String out_entry_id = "out_var_configs";
        public static final String analysis_json = "analysis_json";
        public static final String out_var = "out_var";
        public static final String out_var_name = "out_var_name";
        public static final String out_var_type = "out_var_type";
        public static final String out_json_analysis = "out_json_analysis";
        /**
         * The output entry's operation keys carry an _out suffix so they differ from the plain
         * newentry, deleteentry and move keys of the input-variable entry below.
         */
        public static final String out_var_newentry = "newentry_out";
        public static final String out_var_deleteentry_out = "deleteentry_out";
        public static final String out_var_moveentryup_out = "moveentryup_out";
        public static final String out_var_moveentrydown_out = "moveentrydown_out";


        public static final String user_input = "user_input";
        /**
         * Same value as var_newentry, so both names refer to one operation key.
         */
        public static final String operate_newentry = "newentry";

        public static final String pre_var = "pre_var";

        public static final String field_var = "var";
        public static final String var_name = "var_name";
        public static final String var_type = "var_type";

        public static final String model_style = "model_style";
        public static final String language_model = "language_model";

        public static final String out_field_type = "out_field_type";

        public static final String var_newentry = "newentry";
        public static final String var_deleteentry = "deleteentry";
        public static final String var_moveentryup = "moveentryup";
        public static final String var_moveentrydown = "moveentrydown";

        public static final String prompt = "prompt";
        public static final String prompt_tag = "prompt_tag";
        public static final String confirm = "confirm";
        public static final String confirm_desc = "confirm_desc";

        public static final String var_configs = "var_configs";

        public static final String prompt_repo_config = "prompt_repo_config";
        /**
         * The stored value has no underscore ("remembercount"), and repo_type likewise maps to
         * "repotype"; code must use the value, not the constant's name.
         */
        public static final String remember_count = "remembercount";
        public static final String repoid = "repoid";
        public static final String repo_name = "repo_name";
        public static final String doc_total = "doc_total";
        public static final String repo_type = "repotype";
        /**
         * The repository entry's operations use toolbar item keys numbered 2 to 5, not the
         * newentry-style keys of the other entries.
         */
        public static final String repo_newentry = "advconbaritemap2";
        public static final String repo_deleteentry = "advconbaritemap3";
        public static final String repo_moveup = "advconbaritemap4";
        public static final String repo_movedown = "advconbaritemap5";


    }

    /**
     * Keys for the repository form, its document-management entry, the repository and file status
     * letters, the repository types and the file sources.
     */
    public static class RepoInfo {
        public static final String upload_view = "gai_repo_upload_files";
        public static final String show_chunk_view = "gai_repo_show_chunk";
        /**
         * Lists the same three values as handle_text, handle_pdf and handle_json. Adding a handled
         * type means changing both the array and the single constants.
         */
        public static final String[] handle_file_type = {"text","pdf", "json"};
        public static final String handle_text = "text";
        public static final String handle_pdf = "pdf";
        public static final String handle_json = "json";

        public static final String form_id = "gai_repo_info";
        public static final String id = "id";
        public static final String number = "number";
        public static final String name = "name";
        public static final String useorg = "useorg";

        public static final String modifytime = "modifytime";
        public static final String index_method = "index_method";
        public static final String file_total = "file_total";
        public static final String status = "status"; // 知识仓状态，新建，计算向量成功，计算向量失败
        /**
         * Repository status letters run A to D, in the order new, running, usable, error.
         */
        public static final String status_init = "A";
        public static final String status_running = "B";
        public static final String status_useable = "C";
        public static final String status_error = "D";
        public static final String type = "type"; // 知识仓类型,文档类，码生成
        public static final String type_QA = "qa";
        public static final String type_code_gen = "kd_code_gen";
        public static final String desc = "desc";

        public static final String doc_manage = "doc_manage";
        public static final String file_name = "file_name";
        public static final String file_type = "file_type";
        public static final String file_path = "file_path";
        /**
         * The constant names differ from their values ("url", "title"); the value is the key that
         * is stored.
         */
        public static final String file_url = "url";
        public static final String file_title = "title";
        public static final String file_size = "file_size";
        public static final String string_num = "string_num";
        public static final String hit_num = "hit_num"; // 命中率
        public static final String create_date = "create_date";
        public static final String file_tmp_path = "file_tmp_path";
        public static final String file_source = "file_source"; // 文件来源
        public static final String file_source_doc = "doc";
        public static final String file_source_html = "html";
        public static final String file_source_code_gen = "code";

        public static final String file_status = "file_status"; // 文件状态,新建，切片中，切片成功，切片失败
        /**
         * The file status letters do not follow lifecycle order: the embedding stages use F and G,
         * the delete error H and the temp state E. Checks must compare exact letters and not rely
         * on ordering.
         */
        public static final String file_status_upload   = "A";
        public static final String file_status_running_chunk   = "B";
        public static final String file_status_running_embedding = "F";
        public static final String file_status_success   = "C";
        public static final String file_status_err_chunk   = "D";
        public static final String file_status_err_embedding = "G";
        public static final String file_status_err_del = "H";
        public static final String file_status_temp   = "E";

        public static final String show_repo_id   = "showRepoId"; // 数据显示控制
        public static final String show_file_id   = "showFileId";
    }

    /**
     * Column names for vector records keyed by id and repository id. VECTOR_SIZE is a fixed int
     * that callers read as is.
     */
    public static class RepoVector {
        public static final int VECTOR_SIZE   = 1536;
        public static final String F_ID   = "id";
        public static final String F_VECTOR   = "vector";
        public static final String F_REPO_ID   = "repoId";
    }
    /**
     * Keys for the text chunk form. Its status letters A to D match RepoInfo's repository status
     * letters.
     */
    public static class GaiTextChunk {
        public static final String form_id = "gai_text_chunk";
        public static final String ID  = "id";
        public static final String status  = "status";

        public static final String status_init = "A";
        public static final String status_running   = "B";
        public static final String status_success   = "C";
        public static final String status_error   = "D";

        /**
         * The value "repoid" is the same text as GaiPrompt.repoid.
         */
        public static final String repo_id = "repoid";
        public static final String file_id = "fileid";
        public static final String page_id = "pageid";
        public static final String order = "order";
        public static final String content = "content";
        public static final String content_tag = "content_tag";
        public static final String code_content = "code_content";
        public static final String code_content_tag = "code_content_tag";
        public static final String strigtotal = "strigtotal";

    }
    /**
     * Short prefixes for the chat task cache keys, one each for the task itself, the stream
     * buffers, the used file ids and the prompt.
     */
    public static class TaskCache {
        public static final String CHAT_TASK_PRE = "task";
        public static final String CHAT_TASK_STREAM_BUFFER_PRE = "streamBuffer";
        public static final String CHAT_TASK_STREAM_REPO_BUFFER_PRE = "streamRepoBuffer";
        public static final String CHAT_TASK_STREAM_USED_FILE_IDS = "usedFileIds";
        public static final String CHAT_TASK_PROMPT_PRE = "prompt";
        // 停止流式请求的标识
        public static final String STOP_STREAM = "stop_stream";
    }

    /**
     * Engine context variable names. User input, chat history and session id carry a "system."
     * prefix; the page ids are upper case.
     */
    public static class ENGINE {
        public static final String USER_INPUT = "system.user_input";
        public static final String PROMPT_OUTPUT = "prompt_output";
        public static final String PAGE_ID = "PAGE_ID";
        public static final String ROOT_PAGE_ID = "ROOT_PAGE_ID";
        public static final String CHAT_HISTORY = "system.chat_history";
        public static final String CHAT_SESSION = "system.chat_sessionid";
        // 快速停止流任务的标识
        public static final String STOPPED_FLAG = "TRUE";
        /**
         * The private constructor blocks instantiation of this holder only; the other nested
         * classes keep the default public constructor.
         */
        private ENGINE() {
        }
    }

    /**
     * 5 * 60L evaluates to 300 as a long, which the existing comment reads as seconds.
     */
    public static class OpenAPI {
        // openapi 入口调用，最大耗时 5 分钟
        public static final long TASK_MAX_TIME = 5 * 60L;
    }
}
