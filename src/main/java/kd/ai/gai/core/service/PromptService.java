package kd.ai.gai.core.service;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.ai.gai.core.Constant;
import kd.ai.gai.core.domain.dto.Prompt;
import kd.ai.gai.core.domain.dto.PromptOutVar;
import kd.ai.gai.core.engine.Errors;
import kd.ai.gai.core.enuz.LLM;
import kd.ai.gai.core.enuz.LlmStyle;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 读取GPT提示：模板、模型设置、输出变量和关联的知识库。
 */
public class PromptService {

    private static final Log log = LogFactory.getLog(PromptService.class);

    private PromptService() {
    }

    /**
     * 按id加载提示
     *
     * @param id 提示id
     * @return 提示，包含输出变量、知识库id和模型设置
     */
    public static Prompt getById(long id) {
        DBRoute route = DBRoute.of(Constant.DB_KEY);
        String sql = "select fid,fprompt,fisencrypted,flanguagemodel,fmodelstyle,fremembercount,fcreatetime " +
                "from t_gai_prompt where fid=?";
        Prompt prompt = DB.query(route, sql, new Object[]{id}, rs -> {
            if (!rs.next()) {
                return null;
            }
            Prompt p = new Prompt(rs.getLong("fid"));
            p.setPrompt(rs.getString("fprompt"));
            // The stored flag says the text is ciphertext. Decrypt.decrypt checks the text itself
            // and resets the flag before the prompt is used.
            p.setEncrypt(rs.getBoolean("fisencrypted"));
            String languageModel = rs.getString("flanguagemodel");
            LLM llm = LLM.parse(languageModel);
            if (llm == null) {
                log.warn("提示{}的语言模型[{}]无法识别", id, languageModel);
            }
            p.setLlm(llm);
            p.setLlmStyle(LlmStyle.fromValue(rs.getString("fmodelstyle")));
            p.setRemembercount(rs.getInt("fremembercount"));
            Timestamp createTime = rs.getTimestamp("fcreatetime");
            // The key of an encrypted prompt depends on the create time to the second, so the
            // value is kept exactly as stored.
            p.setCreateTime(createTime == null ? null : new Date(createTime.getTime()));
            return p;
        });
        if (prompt == null) {
            throw new KDBizException(Errors.promptNotExistedError(String.valueOf(id)));
        }

        List<PromptOutVar> outVars = DB.query(route,
                "select foutvar,foutjsonanalysis from t_gai_prompt_out_var where fid=? order by fentryid",
                new Object[]{id}, rs -> {
                    List<PromptOutVar> list = new ArrayList<>();
                    while (rs.next()) {
                        list.add(new PromptOutVar(rs.getString("foutvar"), rs.getBoolean("foutjsonanalysis")));
                    }
                    return list;
                });
        prompt.setPromptOutVarList(outVars);

        // Entry order is kept: the first repository picks the embedding model for retrieval.
        List<Long> repoIds = DB.query(route,
                "select frepoid from t_gai_prompt_repo where fid=? and frepoid is not null and frepoid<>0 order by fentryid",
                new Object[]{id}, rs -> {
                    List<Long> list = new ArrayList<>();
                    while (rs.next()) {
                        list.add(rs.getLong("frepoid"));
                    }
                    return list;
                });
        prompt.setRepoIds(repoIds);
        return prompt;
    }
}
