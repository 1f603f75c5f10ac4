/*
 * Immutable footer-card data for one reply. It ties the card to its session, task and flow, and
 * holds a title and the cited files as Items.
 */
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
    private final String id;
    private final String taskId;
    private final String flowId;
    private final String title;
    /**
     * The list is kept in the order given; each Item carries its own citation number.
     */
    private final List<Item> items;

    /**
     * The first argument is stored as id, the session id; the order is session, task, flow, title,
     * items, and the first four are all Strings, so a swapped pair still compiles.
     */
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

    public String getTaskId() {
        return taskId;
    }

    public String getFlowId() {
        return flowId;
    }

    public String getTitle() {
        return title;
    }

    public List<Item> getItems() {
        return items;
    }

    /**
     * 一个引用文件：类型、名称、打开地址，以及与回复中 <sup>[n]</sup> 对应的序号 n。
     */
    public static class Item {
        private final AttType type;
        private final String name;
        private final String url;
        /**
         * The citation number, for example 2 for the file the reply marks as [2].
         */
        private final int order;

        public Item(AttType type, String name, String url, int order) {
            this.type = type;
            this.name = name;
            this.url = url;
            this.order = order;
        }

        public AttType getType() {
            return type;
        }

        public String getName() {
            return name;
        }

        public String getUrl() {
            return url;
        }

        public int getOrder() {
            return order;
        }
    }
}
