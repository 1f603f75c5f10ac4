/*
 * Offers one static lookup that calls the AICC business service through the dispatch layer and
 * returns its list of configured model instance numbers, or an empty list when the call fails.
 */
package kd.ai.gai.core.service;

import java.util.ArrayList;
import java.util.List;

import kd.ai.gai.core.Constant;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.DispatchServiceHelper;

/**
 * AICC 中已配置的模型实例
 */
public class AiccInstanceService {

    private static final Log log = LogFactory.getLog(AiccInstanceService.class);

    private AiccInstanceService() {
    }

    /**
     * 向 AICC 查询已配置的模型实例编码。
     * 调用失败时记录日志并返回空列表，这样模型下拉列表仍能打开，所有模型都显示为未配置。
     */
    @SuppressWarnings("unchecked")
    public static List<String> getAiccInstanceList() {
        try {
            // The cast is unchecked, so a reply that is not a List throws ClassCastException here.
            // The catch also turns that into an empty list.
            return (List<String>) DispatchServiceHelper.invokeBizService(Constant.CLOUD_ID, Constant.AICC_APPID,
                    Constant.AICC_SERVICE, Constant.AICC_QUERY_INSTANCES);
        } catch (Exception e) {
            log.error("查询AICC模型实例失败", e);
            return new ArrayList<>();
        }
    }
}
