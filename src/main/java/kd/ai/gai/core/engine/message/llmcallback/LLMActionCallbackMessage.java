/*
 * Callback for a flow's model node. Its flowId and nodeId getters come from LLMParsedMessage and
 * satisfy ActionCallbackMessage. It adds the page id, a global session id and the card-merge flag.
 */
package kd.ai.gai.core.engine.message.llmcallback;

import kd.ai.gai.core.engine.ActionCallbackMessage;

/**
 * 流程中大模型节点的回调，结束时流程从该节点之后继续
 */
public class LLMActionCallbackMessage extends LLMParsedMessage implements ActionCallbackMessage {

    private String pageId;
    /**
     * Kept apart from the inherited chatSessionId.
     */
    private String globalSessionId;
    private boolean mergeLastMessageCard;

    public String getPageId() {
        return pageId;
    }

    public void setPageId(String pageId) {
        this.pageId = pageId;
    }

    public String getGlobalSessionId() {
        return globalSessionId;
    }

    public void setGlobalSessionId(String globalSessionId) {
        this.globalSessionId = globalSessionId;
    }

    public boolean isMergeLastMessageCard() {
        return mergeLastMessageCard;
    }

    public void setMergeLastMessageCard(boolean mergeLastMessageCard) {
        this.mergeLastMessageCard = mergeLastMessageCard;
    }
}
