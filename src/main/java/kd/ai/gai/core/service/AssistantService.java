/*
 * Reads the default assistant row from t_gai_assistant and maps its id, name, prompt id and
 * picture into an Assistant. Only the first row of the id-ordered result is read.
 */
package kd.ai.gai.core.service;

import kd.ai.gai.core.Constant;
import kd.ai.gai.core.domain.dto.Assistant;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;

/**
 * 读取助手
 */
public class AssistantService {

    private AssistantService() {
    }

    /**
     * 默认助手（isdefault 为真的那一个，多个时取id最小的），没有时返回 null
     */
    public static Assistant getDefault() {
        String sql = "select fid,fname,fpromptid,fpicture from t_gai_assistant where fisdefault=? order by fid";
        return DB.query(DBRoute.of(Constant.DB_KEY), sql, new Object[]{Boolean.TRUE}, rs -> {
            if (!rs.next()) {
                return null;
            }
            Assistant assistant = new Assistant();
            assistant.setId(rs.getLong("fid"));
            assistant.setName(rs.getString("fname"));
            // getLong returns 0 for a null column, so an assistant without a prompt carries prompt
            // id 0.
            assistant.setPromptId(rs.getLong("fpromptid"));
            assistant.setPicture(rs.getString("fpicture"));
            return assistant;
        });
    }
}
