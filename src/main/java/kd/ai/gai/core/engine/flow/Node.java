/*
 * Base for every flow node: an int ID, a name, a description, a type string, and two lists of
 * transfer IDs for incoming and outgoing links. The add methods record the transfer's ID in a list
 * and stamp this node's ID on the matching end of the transfer, while the remove methods drop the
 * ID and set that end to -1. Flow relies on this pairing to move links between nodes simply by
 * re-adding them.
 */
package kd.ai.gai.core.engine.flow;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public abstract class Node implements Serializable {
    // 节点ID
    protected int id;
    // 节点名称
    protected String name;
    // 节点描述
    protected String desc;
    // 节点类型
    protected String type;

    // 同一节点的入连线
    protected List<Integer> transferInList;

    // 同一节点的出连线
    protected List<Integer> transferOutList;

    public Node(){
        this.transferInList = new ArrayList<>();
        this.transferOutList = new ArrayList<>();
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public List<Integer> getTransferInList() {
        return transferInList;
    }

    public void setTransferInList(List<Integer> transferInList) {
        this.transferInList = transferInList;
    }

    public List<Integer> getTransferOutList() {
        return transferOutList;
    }

    public void setTransferOutList(List<Integer> transferOutList) {
        this.transferOutList = transferOutList;
    }

    /**
     * The transfer copies this node's current ID, so call it after setId; a later ID change is not
     * passed on to links already attached.
     */
    public void addInTransfer(Transfer transfer){
        transfer.setToNodeId(this.getId());
        this.transferInList.add(transfer.getId());
    }
    public void addOutTransfer(Transfer transfer){
        transfer.setFromNodeId(this.getId());
        this.transferOutList.add(transfer.getId());
    }

    /**
     * The transfer's target becomes -1 until another node adds it as an incoming link.
     */
    public void removeInTransfer(Transfer transfer){
        transfer.setToNodeId(-1);
        this.removeTransfer(this.transferInList, transfer);
    }

    public void removeOutTransfer(Transfer transfer){
        transfer.setFromNodeId(-1);
        this.removeTransfer(this.transferOutList, transfer);
    }

    private void removeTransfer(List<Integer> transCols, Transfer transfer){
        for (int i = 0; i < transCols.size(); i++){
            // The stored Integer is unboxed and compared by value, and only the first matching
            // entry is removed, so a duplicated ID stays in the list once.
            if (transCols.get(i) == transfer.getId()){
                // i is an int, so this is remove by index, not remove by value.
                transCols.remove(i);
                break;
            }
        }
    }


    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }
}
