/*
 * Models a linear workflow as one Start, one End and a chain of Actions joined by Transfer links,
 * with nodes and links drawing IDs from the same maxNodeId counter. Nodes hold only transfer IDs,
 * so every hop goes through findTransferById or findActionById, which scan their lists and throw
 * KDBizException when nothing matches. initNewFlow must run first to build Start, End and the
 * single link between them. The append and insert methods then splice a new action in front of a
 * target node by taking over its incoming link and adding a fresh one. upNode, downNode and
 * deleteNode rewire links around one node, while actionList and nextNode walk the chain by
 * following first outgoing links.
 */
package kd.ai.gai.core.engine.flow;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.ai.gai.core.engine.Errors;
import kd.bos.exception.KDBizException;
import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class Flow implements Serializable {
    private long id;
    // 起始节点
    private Start start;

    // 操作节点
    private List<Action> actions;

    // 结束节点
    private End end;

    // 当前最大节点ID
    private int maxNodeId;

    /**
     * Start and end stay null here until initNewFlow runs; only the two lists are created, so the
     * find methods work on empty lists at once.
     */
    public Flow() {
        this.actions = new ArrayList<>();
        this.transfers = new ArrayList<>();
    }

    // 连接
    private List<Transfer> transfers;

    /**
     * Linear scan by ID that throws instead of returning null, so callers can use the result
     * without a null check.
     */
    public Transfer findTransferById(int id){
        for (Transfer trans: transfers
        ) {
            if (trans.getId() == id){
                return trans;
            }
        }
        throw new KDBizException(Errors.idNotExisted("\u8fde\u7ebf", id));
    }

    /**
     * Only the actions list is searched, so the start and end IDs also raise KDBizException here;
     * the callers below test those two IDs before calling it.
     */
    public Action findActionById(int id){
        for (Action action: actions
        ) {
            if (action.getId() == id){
                return action;
            }
        }
        throw new KDBizException(Errors.idNotExisted("\u64cd\u4f5c", id));
    }

    /**
     * On a fresh Flow the counter is 0, so start gets 0, end gets 1 and the link gets 2, leaving
     * maxNodeId at 3; the link is then wired start to end.
     */
    public Flow initNewFlow(){
        start = new Start();
        start.setId(nextId());
        end = new End();
        end.setId(nextId());

        Transfer transfer = new Transfer();
        transfer.setId(nextId());
        transfers.add(transfer);
        start.addOutTransfer(transfer);
        end.addInTransfer(transfer);
        return this;
    }

    // 自动递增的ID
    public int nextId(){
        // Post-increment hands out the current value and then advances, so nodes and transfers
        // share one sequence of IDs.
        return maxNodeId++;
    }

    // 获取Node的第一条入连线
    public Transfer firstInTransfer(Node node){
        // Returns null for a node with no incoming link; otherwise only the first stored ID is
        // resolved, even if the node holds more.
        if (node.getTransferInList().isEmpty()){
            return null;
        }else{
            return this.findTransferById(node.getTransferInList().get(0));
        }
    }

    // 获取node第一条出连线
    public Transfer firstOutTransfer(Node node){
        if (node.getTransferOutList().isEmpty()){
            return null;
        }else{
            return this.findTransferById(node.getTransferOutList().get(0));
        }
    }

    // 追加Java插件节点到流程尾部
    public JavaPluginAction appendJavaPluginAction(){
        JavaPluginAction javaPluginAction = new JavaPluginAction();
        // Takes an ID exactly as nextId does, from the shared counter.
        javaPluginAction.setId(this.maxNodeId++);

        this.appendAction(javaPluginAction);
        return javaPluginAction;
    }

    // 插入Java插件节点到指定节点之前
    public JavaPluginAction insertJavaPluginAction(Node nextNode){
        JavaPluginAction javaPluginAction = new JavaPluginAction();
        javaPluginAction.setId(this.maxNodeId++);

        this.insertNewAction(javaPluginAction, nextNode);
        return javaPluginAction;
    }

    // 追加LLM节点到流程尾部
    public LLMAction appendLLMAction(){
        LLMAction llmAction = new LLMAction();
        llmAction.setId(this.maxNodeId++);

        this.appendAction(llmAction);
        return llmAction;
    }

    // 插入LLM节点到流程
    public LLMAction insertLLMAction(Node nextNode){
        LLMAction llmAction = new LLMAction();
        llmAction.setId(this.maxNodeId++);

        this.insertNewAction(llmAction, nextNode);
        return llmAction;
    }

    // 追加给用户输出的节点到流程尾部
    public MessageAction appendMessageAction(){
        MessageAction messageAction = new MessageAction();
        messageAction.setId(this.maxNodeId++);

        appendAction(messageAction);
        return messageAction;
    }

    // 插入给用户输出节点到流程
    public MessageAction insertMessageAction(Node nextNode){
        MessageAction messageAction = new MessageAction();
        messageAction.setId(this.maxNodeId++);

        this.insertNewAction(messageAction, nextNode);
        return messageAction;
    }

    // 追加新Action到流程尾部
    public void appendAction(Action actionNode){
        // Appending needs the End created by initNewFlow, or it fails with FLOW_NOT_INIT.
        if (this.end  == null){
            throw new KDBizException(Errors.FLOW_NOT_INIT);
        }
        Node nextNode = this.end;
        // End's incoming link comes from the current last node, so inserting on that link puts the
        // new action last.
        Transfer transfer = this.firstInTransfer(nextNode);
        this.insertNewAction(actionNode, nextNode, transfer);
    }

    // 把新Action插入到lastNode之前(如果lastNode为空，则插入到End之前)
    public void insertNewAction(Action actionNode, Node lastNode){
        // A null target means insert just before End.
        if (lastNode == null){
            lastNode = this.end;
        }
        Transfer transfer = this.firstInTransfer(lastNode);
        this.insertNewAction(actionNode, lastNode, transfer);
    }

    /**
     * Example: A -t5-> B, inserting N before B on t5 with the counter at 9 gives A -t5-> N -t9->
     * B. Removing t5 from B must come before attaching it to N, because removeInTransfer sets its
     * target to -1 and addInTransfer then overwrites it with N's ID.
     */
    public void insertNewAction(Action newNode, Node lastNode, Transfer transfer){
        // 移除目标节点的入边
        lastNode.removeInTransfer(transfer);
        // 新增到新节点
        newNode.addInTransfer(transfer);

        // 新建一条连线
        Transfer newTransfer = new Transfer();
        newTransfer.setId(this.nextId());
        this.transfers.add(newTransfer);
        // 新节点新边出
        newNode.addOutTransfer(newTransfer);
        // 目标节点加入边连接新节点
        lastNode.addInTransfer(newTransfer);

        // Added at the list end whatever its position; chain order comes only from the links, as
        // actionList walks them.
        this.actions.add(newNode);
    }

    /**
     * 将当前节点与它的上一节点进行交换位置
     * @param code 节点ID
     */
    public void upNode(int code){
        // Only actions are found here, so passing the start or end ID throws.
        Node nextNode = this.findActionById(code);

        Transfer commonTransfer = this.firstInTransfer(nextNode);
        // If the predecessor is Start, the node is already first and the flow stays unchanged.
        if (commonTransfer.getFromNodeId() == this.start.getId()){
            // 开始节点不需要上移
            return;
        }
        Node firstNode = this.findActionById(commonTransfer.getFromNodeId());
        this.switchNodes(firstNode, nextNode, commonTransfer);
    }

    /**
     * 将当前节点与它的下一节点进行交换位置
     * @param code 节点ID
     */
    public void downNode(int code){
        Node firstNode = this.findActionById(code);

        Transfer commonTransfer = this.firstOutTransfer(firstNode);
        // If the successor is End, the node is already last and nothing is swapped.
        if (commonTransfer.getToNodeId() == this.end.getId()){
            // 结束节点不需要下移
            return;
        }
        Node nextNode = this.findActionById(commonTransfer.getToNodeId());
        this.switchNodes(firstNode, nextNode, commonTransfer);
    }

    /**
     * firstNode precedes nextNode through commonTransfer; with P -a-> F -c-> N -b-> S the result
     * is P -a-> N -c-> F -b-> S. Clearing the ID lists first and re-adding rewrites each link's
     * endpoints, which assumes each node has exactly one incoming and one outgoing link.
     */
    public void switchNodes(Node firstNode, Node nextNode, Transfer commonTransfer){
        Transfer firstTransfer = this.firstOutTransfer(nextNode);
        Transfer nextTransfer = this.firstInTransfer(firstNode);
        // 将nextNode和firstNode交换连线关系
        nextNode.getTransferInList().clear();
        nextNode.getTransferOutList().clear();
        nextNode.addInTransfer(nextTransfer);
        nextNode.addOutTransfer(commonTransfer);

        firstNode.getTransferInList().clear();
        firstNode.getTransferOutList().clear();
        firstNode.addInTransfer(commonTransfer);
        firstNode.addOutTransfer(firstTransfer);
    }

    /**
     * 删除节点
     * @param code 节点ID
     * @return 是否已删除
     */
    public boolean deleteNode(int code){
        // 两端节点不能被删除
        if (code == this.start.getId() || code == this.end.getId()){
            // Start and End anchor the chain and are never removed.
            return false;
        }
        // With no actions, no other ID can match.
        if (this.actions.isEmpty()){
            return false;
        }
        Action action = this.findActionById(code);
        if (action  == null){
            return false;
        }
        // 删除节点就是连接线的删除
        Transfer lastTransfer = this.firstInTransfer(action);
        Transfer nextTransfer = this.firstOutTransfer(action);
        Node nextNode;
        // 后续节点是否为结束节点
        if (nextTransfer.getToNodeId() == this.end.getId()){
            nextNode = this.end;
        }else{
            nextNode = this.findActionById(nextTransfer.getToNodeId());
        }
        // 下一个节点只有一条入边
        nextNode.getTransferInList().clear();
        // With A -t3-> X -t4-> B, deleting X re-points t3 so that it ends at B, making A -t3-> B;
        // t4 is then dropped from transfers below.
        nextNode.addInTransfer(lastTransfer);
        // 删除节点，并更新前后连线
        for (int i = 0 ; i < this.actions.size(); i++){
            if(this.actions.get(i).getId() == code){
                this.actions.remove(i);
                break;
            }
        }
        // Removes the deleted node's outgoing link, which nothing refers to once B's inputs are
        // replaced.
        for (int i = 0; i < this.transfers.size(); i++){
            if (this.transfers.get(i).getId() == nextTransfer.getId()){
                this.transfers.remove(i);
                break;
            }
        }
        return true;
    }

    // 获取从开始节点到结束节点的所有节点，进行集合化处理
    public List<Action> actionList(){
        // An empty flow returns a new empty list without walking, which also avoids touching
        // start.
        if (this.actions.isEmpty()){
            return new ArrayList<>(0);
        }

        List<Action> actions = new ArrayList<>(this.actions.size());
        Transfer actionTransfer = this.firstOutTransfer(this.start);
        // Walks first outgoing links from Start until one reaches End, so start -> 5 -> 3 -> end
        // yields actions 5 then 3 whatever their order in the actions field.
        while (this.end.getId() != actionTransfer.getToNodeId()){
            Action action = this.findActionById(actionTransfer.getToNodeId());
            actions.add(action);
            actionTransfer = this.firstOutTransfer(action);
        }
        return actions;
    }

    // 指定节点的下一个节点
    public Node nextNode(int currentNodeId){
        // End has no successor, so null is returned.
        if (currentNodeId == this.end.getId()){
            return null;
        }
        Node currentNode = null;
        // Start is handled apart because findActionById does not search it.
        if (currentNodeId == this.start.getId()){
            currentNode = this.start;
        }else{
            currentNode = this.findActionById(currentNodeId);
        }

        Transfer nextTransfer = this.firstOutTransfer(currentNode);
        // End is checked before the lookup because it is not in the actions list either.
        if (nextTransfer.getToNodeId() == this.end.getId()){
            return this.end;
        }
        return this.findActionById(nextTransfer.getToNodeId());
    }
}
