/*
 * Loads one row of t_gai_operation by id into an Operation holding the app id, service name,
 * action and where the operation runs, client or server.
 */
package kd.ai.gai.core.service;

import kd.ai.gai.core.Constant;
import kd.ai.gai.core.domain.dto.Operation;
import kd.ai.gai.core.enuz.OperationType;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;

/**
 * 读取Java插件节点引用的操作
 */
public class OperationService {

    private OperationService() {
    }

    /**
     * 按id读取操作，不存在时返回 null
     */
    public static Operation getOperationById(long operationId) {
        // Only these four columns are read, so the returned Operation does not carry its own id.
        String sql = "select fappid,fservicename,faction,foperationtype from t_gai_operation where fid=?";
        return DB.query(DBRoute.of(Constant.DB_KEY), sql, new Object[]{operationId}, rs -> {
            if (!rs.next()) {
                return null;
            }
            Operation operation = new Operation();
            operation.setAppid(rs.getString("fappid"));
            operation.setServiceName(rs.getString("fservicename"));
            operation.setAction(rs.getString("faction"));
            // An unknown stored type gives null, which is run as a server operation.
            operation.setOperationType(OperationType.fromValue(rs.getString("foperationtype")));
            return operation;
        });
    }
}
