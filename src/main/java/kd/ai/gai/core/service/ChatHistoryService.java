package kd.ai.gai.core.service;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.ai.gai.core.Constant;
import kd.ai.gai.core.domain.dto.ChatItem;
import kd.ai.gai.core.domain.llm.base.UserHistoryMessage;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.StringUtils;

/**
 * 聊天记录：按会话保存每条消息（0 用户，1 助手），读取时返回最近的若干条单条消息，旧的在前。
 */
public class ChatHistoryService {

    private static final Log log = LogFactory.getLog(ChatHistoryService.class);

    private ChatHistoryService() {
    }

    /**
     * 保存聊天记录，order 在会话内接着已有记录递增
     *
     * @param chatSessionId 会话id
     * @param promptId      提示id，非提示产生的消息为 0
     * @param chatItems     消息列表
     */
    public static void save(String chatSessionId, long promptId, List<ChatItem> chatItems) {
        if (StringUtils.isEmpty(chatSessionId) || chatItems == null || chatItems.isEmpty()) {
            log.info("聊天记录为空或会话id为空，不保存。chatSessionId:{}", chatSessionId);
            return;
        }
        DBRoute route = DBRoute.of(Constant.DB_KEY);
        Integer maxOrder = DB.query(route, "select max(forder) maxorder from t_gai_chat_history where fchatsessionid=?",
                new Object[]{chatSessionId}, rs -> rs.next() ? rs.getInt("maxorder") : 0);
        int order = maxOrder == null ? 0 : maxOrder;
        Timestamp now = new Timestamp(System.currentTimeMillis());
        String sql = "insert into t_gai_chat_history (fchatsessionid,fpromptid,frole,forder,fcontent,fcreatetime) values (?,?,?,?,?,?)";
        for (ChatItem item : chatItems) {
            // A missing text is stored as "" so that every row reads back as a string.
            String content = item.getContent() == null ? "" : item.getContent();
            DB.update(route, sql, new Object[]{chatSessionId, promptId, item.getRole(), ++order, content, now});
        }
    }

    /**
     * 读取提示的记忆：该会话中由该提示产生的最近 remembercount 条消息，旧的在前
     *
     * @return 可修改的列表；remembercount 不大于 0 时为空
     */
    public static List<UserHistoryMessage> getPromptHistory(String chatSessionId, int remembercount, long promptId) {
        if (remembercount <= 0 || StringUtils.isEmpty(chatSessionId)) {
            return new ArrayList<>();
        }
        String sql = "select frole,fcontent from t_gai_chat_history where fchatsessionid=? and fpromptid=? order by forder desc,fid desc";
        return queryLatest(sql, new Object[]{chatSessionId, promptId}, remembercount);
    }

    /**
     * 读取会话中最近 count 条消息（不分提示），旧的在前
     */
    public static UserHistoryMessage[] getByChatSessionId(int count, String chatSessionId) {
        if (count <= 0 || StringUtils.isEmpty(chatSessionId)) {
            return new UserHistoryMessage[0];
        }
        String sql = "select frole,fcontent from t_gai_chat_history where fchatsessionid=? order by forder desc,fid desc";
        List<UserHistoryMessage> list = queryLatest(sql, new Object[]{chatSessionId}, count);
        return list.toArray(new UserHistoryMessage[0]);
    }

    /**
     * Reads rows newest first and keeps up to count non-empty messages, then reverses them so the
     * oldest comes first. Empty texts are skipped because the model services read an entry as a
     * user message whenever its assistant text is empty.
     */
    private static List<UserHistoryMessage> queryLatest(String sql, Object[] params, int count) {
        List<UserHistoryMessage> list = DB.query(DBRoute.of(Constant.DB_KEY), sql, params, rs -> {
            List<UserHistoryMessage> messages = new ArrayList<>(Math.min(count, 64));
            while (messages.size() < count && rs.next()) {
                String content = rs.getString("fcontent");
                if (StringUtils.isEmpty(content)) {
                    continue;
                }
                if (rs.getInt("frole") == ChatItem.ROLE_ASSISTANT) {
                    messages.add(UserHistoryMessage.ofAssistant(content));
                } else {
                    messages.add(UserHistoryMessage.ofUser(content));
                }
            }
            return messages;
        });
        Collections.reverse(list);
        return list;
    }
}
