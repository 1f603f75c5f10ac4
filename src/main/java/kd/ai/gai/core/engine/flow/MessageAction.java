package kd.ai.gai.core.engine.flow;

import java.util.List;

/**
 * Node that shows messages to the user, one element per variable in varList.
 */
public class MessageAction extends Action {
    // 输出的变量
    private List<Var> varList;
    // 是否替换上一条消息
    private boolean replaceLastMessage;

    public List<Var> getVarList() {
        return varList;
    }

    public void setVarList(List<Var> varList) {
        this.varList = varList;
    }

    public boolean isReplaceLastMessage() {
        return replaceLastMessage;
    }

    public void setReplaceLastMessage(boolean replaceLastMessage) {
        this.replaceLastMessage = replaceLastMessage;
    }
}
