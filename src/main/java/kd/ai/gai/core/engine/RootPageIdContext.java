/*
 * Links one business root page to its chat session, with string data passed between pages. The
 * no-argument constructor leaves every field null, and the three-argument constructor stores the
 * given references as they are.
 */
package kd.ai.gai.core.engine;

import java.io.Serializable;
import java.util.Map;

/**
 * 业务根页面与聊天会话的映射，以及跨页传递的数据
 */
public class RootPageIdContext implements Serializable {

    private String rootPageId;

    // 为空表示该页面还没有会话
    private String chatSessionId;

    /**
     * Stored by reference, so changes made to the map from getCrossPageData show up in this
     * object.
     */
    private Map<String, String> crossPageData;

    public RootPageIdContext() {
    }

    /**
     * Accepts a null chatSessionId, which records a page that has no session yet.
     */
    public RootPageIdContext(String rootPageId, String chatSessionId, Map<String, String> crossPageData) {
        this.rootPageId = rootPageId;
        this.chatSessionId = chatSessionId;
        this.crossPageData = crossPageData;
    }

    public String getRootPageId() {
        return rootPageId;
    }

    public void setRootPageId(String rootPageId) {
        this.rootPageId = rootPageId;
    }

    public String getChatSessionId() {
        return chatSessionId;
    }

    public void setChatSessionId(String chatSessionId) {
        this.chatSessionId = chatSessionId;
    }

    public Map<String, String> getCrossPageData() {
        return crossPageData;
    }

    public void setCrossPageData(Map<String, String> crossPageData) {
        this.crossPageData = crossPageData;
    }
}
