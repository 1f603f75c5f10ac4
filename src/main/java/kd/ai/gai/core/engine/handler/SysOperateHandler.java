/*
 * Runs a preset system operation chosen by name and returns its output as a string map.
 * invokeAction sends "openFlow" to openFlow and throws KDBizException for any other name. openFlow
 * checks the entity number and then looks up the page's view in the current session. It derives
 * the app id from the page id, shows the bill form on that view, and returns the app id, entity
 * number and pkId.
 */
package kd.ai.gai.core.engine.handler;

import java.util.HashMap;
import java.util.Map;

import kd.ai.gai.core.Constant;
import kd.ai.gai.core.code.GaiErrorCode;
import kd.ai.gai.core.code.GaiExceptionUtil;
import kd.ai.gai.core.engine.Errors;
import kd.ai.gai.core.util.GaiUtils;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.SessionManager;
import kd.bos.util.StringUtils;

/**
 * 预置的系统操作，在本进程内执行，不等待回调。
 * openFlow：在当前业务页面上打开 entityNumber 的单据(可带 pkId)，应用取业务页面所属的应用。
 */
public class SysOperateHandler {

    private static final Log log = LogFactory.getLog(SysOperateHandler.class);

    public static final String OPEN_FLOW = "openFlow";

    public Map<String, String> invokeAction(String actionName, Map<String, String> params) {
        if (OPEN_FLOW.equals(actionName)) {
            return openFlow(params);
        }
        // Any other name, including null, ends here, because equals is called on the constant.
        throw new KDBizException(Errors.operationNotExistedError(actionName));
    }

    private Map<String, String> openFlow(Map<String, String> params) {
        String entityNumber = params == null ? null : params.get("entityNumber");
        // A null params map and a null or empty entityNumber both fail this check before params is
        // read again.
        GaiExceptionUtil.checkCondition(StringUtils.isNotEmpty(entityNumber), GaiErrorCode.OPEN_FLOW_NO_INPUT);
        // PAGE_ID is the business page the flow runs on; FlowNextHandler adds it to every Java node.
        String pageId = params.get(Constant.ENGINE.PAGE_ID);
        // An empty page id, or a page that has no view in the current session, both reach the
        // error below.
        IFormView view = StringUtils.isEmpty(pageId) ? null : SessionManager.getCurrent().getViewNoPlugin(pageId);
        if (view == null) {
            throw new KDBizException(Errors.INPUT_NOT_EMPTY_ERROR);
        }
        String appId = GaiUtils.getAppIdByPageId(pageId);
        String pkId = params.get("pkId");
        // crossPageData is passed from params as it stands; it may be null.
        GaiUtils.showBillForm(view, appId, entityNumber, pkId, params.get("crossPageData"));
        log.info("openFlow 打开单据 {}，pkId：{}", entityNumber, pkId);

        Map<String, String> result = new HashMap<>();
        result.put("appId", appId);
        result.put("entityNumber", entityNumber);
        // pkId may be null. HashMap accepts null values, so the key is still present in the
        // result.
        result.put("pkId", pkId);
        return result;
    }
}
