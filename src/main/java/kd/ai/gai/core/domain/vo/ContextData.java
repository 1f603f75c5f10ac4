package kd.ai.gai.core.domain.vo;

import java.util.List;

import kd.ai.gai.core.enuz.AttType;

/**
 * 聊天底栏数据：一次回复引用的文件卡片，标题加文件列表。
 */
public class ContextData {

    /**
     * 会话id
     */
    private String id;
    private String taskId;
    private String flowId;
    private String title;
    private List<Item> items;

    public ContextData() {
    }

    public ContextData(String chatSessionId, String taskId, String flowId, String title, List<Item> items) {
        this.id = chatSessionId;
        this.taskId = taskId;
        this.flowId = flowId;
        this.title = title;
        this.items = items;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getTaskId() {
        return taskId;
    }

    public void setTaskId(String taskId) {
        this.taskId = taskId;
    }

    public String getFlowId() {
        return flowId;
    }

    public void setFlowId(String flowId) {
        this.flowId = flowId;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public List<Item> getItems() {
        return items;
    }

    public void setItems(List<Item> items) {
        this.items = items;
    }

    /**
     * 一个引用文件：类型、名称、打开地址，以及与回复中 <sup>[n]</sup> 对应的序号 n。
     */
    public static class Item {
        private AttType type;
        private String name;
        private String url;
        private int order;

        public Item() {
        }

        public Item(AttType type, String name, String url, int order) {
            this.type = type;
            this.name = name;
            this.url = url;
            this.order = order;
        }

        public AttType getType() {
            return type;
        }

        public void setType(AttType type) {
            this.type = type;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getUrl() {
            return url;
        }

        public void setUrl(String url) {
            this.url = url;
        }

        public int getOrder() {
            return order;
        }

        public void setOrder(int order) {
            this.order = order;
        }
    }
}
