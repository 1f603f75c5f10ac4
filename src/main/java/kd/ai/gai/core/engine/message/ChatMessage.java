/*
 * Text the user typed in the assistant. processId is a primitive long, so it stays 0 until a
 * process is chosen and set.
 */
package kd.ai.gai.core.engine.message;

import kd.ai.gai.core.engine.Message;

/**
 * 用户在助手中的输入；processId 不为 0 表示用户已选定流程
 */
public class ChatMessage extends Message {

    private long processId;

    private String userInput;

    public long getProcessId() {
        return processId;
    }

    public void setProcessId(long processId) {
        this.processId = processId;
    }

    public String getUserInput() {
        return userInput;
    }

    public void setUserInput(String userInput) {
        this.userInput = userInput;
    }
}
