/*
 * Reads process definitions from t_gai_process. Lookups by id or number map fid, fnumber and
 * fflowdata into a Process through toProcess. The per-app listing returns the enabled processes as
 * ProcessData with id, number, name and description.
 */
package kd.ai.gai.core.service;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import kd.ai.gai.core.Constant;
import kd.ai.gai.core.domain.dto.Process;
import kd.ai.gai.core.domain.vo.ProcessData;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.util.StringUtils;

/**
 * 读取流程（技能）定义。查不到时返回 null 或空列表，由调用方决定如何处理。
 */
public class ProcessService {

    /**
     * The trailing space lets each query append its where clause directly.
     */
    private static final String SELECT_PROCESS = "select fid,fnumber,fflowdata from t_gai_process ";

    private ProcessService() {
    }

    /**
     * 按id读取流程，不存在时返回 null
     */
    public static Process getProcessById(long processId) {
        // Only the first row is mapped, and the flow data stays unparsed text.
        return DB.query(DBRoute.of(Constant.DB_KEY), SELECT_PROCESS + "where fid=?", new Object[]{processId},
                rs -> rs.next() ? toProcess(rs) : null);
    }

    /**
     * 按编码读取流程，不存在时返回 null；编码重复时取id最小的一条
     */
    public static Process getProcessByNumber(String number) {
        if (StringUtils.isEmpty(number)) {
            return null;
        }
        return DB.query(DBRoute.of(Constant.DB_KEY), SELECT_PROCESS + "where fnumber=? order by fid", new Object[]{number},
                rs -> rs.next() ? toProcess(rs) : null);
    }

    /**
     * 应用下启用的流程列表，按id排序；应用id为空或没有流程时返回空列表
     */
    public static List<ProcessData> getProcessListDataByAppid(String appId) {
        // A null or empty app id skips the query and returns a new mutable list.
        if (StringUtils.isEmpty(appId)) {
            return new ArrayList<>();
        }
        String sql = "select fid,fnumber,fname,fdesc from t_gai_process where fappid=? and fenable=? order by fid";
        // Rows that are disabled or belong to other apps are filtered out by the bound parameters,
        // with Boolean.TRUE standing for enabled.
        return DB.query(DBRoute.of(Constant.DB_KEY), sql, new Object[]{appId, Boolean.TRUE}, rs -> {
            List<ProcessData> list = new ArrayList<>();
            while (rs.next()) {
                // The id travels as text; ChatHandler matches it inside the model's reply.
                list.add(new ProcessData(String.valueOf(rs.getLong("fid")), rs.getString("fnumber"),
                        rs.getString("fname"), rs.getString("fdesc")));
            }
            return list;
        });
    }

    /**
     * The caller must already have moved rs onto a row; this method reads the current row only and
     * never advances it.
     */
    private static Process toProcess(ResultSet rs) throws SQLException {
        Process process = new Process();
        process.setId(rs.getLong("fid"));
        process.setNumber(rs.getString("fnumber"));
        process.setFlowData(rs.getString("fflowdata"));
        return process;
    }
}
