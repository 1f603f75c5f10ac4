/*
 * Action node carrying an LLM prompt ID, a streaming flag, one variable mapping for the user input
 * and a flag to merge with the following message card; all are plain settings read and written
 * through accessors.
 */
package kd.ai.gai.core.engine.flow;

public class LLMAction extends Action {
    // 节点所使用的提示词
    private long llmPromptId;
    // 是否流式
    private boolean isStream;
    // 用户输入对象
    private VarMapper userInputMapper;
    // 合入后一卡片消息
    private boolean mergeLastMessageCard;

    public long getLlmPromptId() {
        return llmPromptId;
    }

    public void setLlmPromptId(long llmPromptId) {
        this.llmPromptId = llmPromptId;
    }

    public boolean isStream() {
        return isStream;
    }

    /**
     * isStream and setStream follow the JavaBean boolean naming, so bean-based tools see this
     * property as stream rather than isStream.
     */
    public void setStream(boolean stream) {
        isStream = stream;
    }

    public VarMapper getUserInputMapper() {
        return userInputMapper;
    }

    public void setUserInputMapper(VarMapper userInputMapper) {
        this.userInputMapper = userInputMapper;
    }

    public boolean isMergeLastMessageCard() {
        return mergeLastMessageCard;
    }

    public void setMergeLastMessageCard(boolean mergeLastMessageCard) {
        this.mergeLastMessageCard = mergeLastMessageCard;
    }
}
