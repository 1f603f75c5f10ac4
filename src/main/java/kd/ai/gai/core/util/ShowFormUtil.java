package kd.ai.gai.core.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;

import java.util.Map;

import kd.ai.gai.core.engine.FlowCacheData;
import kd.ai.gai.core.engine.RootPageIdContext;
import kd.bos.form.BillShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.StringUtils;

/**
 * 打开业务页面的工具
 */
public class ShowFormUtil {

    private static final Log log = LogFactory.getLog(ShowFormUtil.class);

    private ShowFormUtil() {
    }

    /**
     * 在当前主窗口的新页签中打开单据
     *
     * @param appId         单据所属应用
     * @param billFormId    单据表单id
     * @param billPkId      单据主键
     * @param view          当前视图
     * @param crossPageData 跨页数据（JSON对象文本），打开后的侧边栏按它初始化
     */
    public static void openBill(String appId, String billFormId, String billPkId, IFormView view, String crossPageData) {
        // The bill opens as a tab of the current main window, so its root page is this view's
        // root page. The cross-page map is cached under that root page, keeping the chat session
        // already mapped to it, as openApp does for an app's home page.
        if (!StringUtils.isEmpty(crossPageData)) {
            Map<String, String> crossPageDataMap = JSON.parseObject(crossPageData, new TypeReference<Map<String, String>>() {
            });
            String rootPageId = GaiUtils.getRootPageId(view);
            RootPageIdContext rootPageIdContext = FlowCacheData.getContextByRootPageId(rootPageId);
            //不存在时新建rootPageIdContext，否则更新跨页数据
            if (rootPageIdContext == null) {
                rootPageIdContext = new RootPageIdContext(rootPageId, null, crossPageDataMap);
            } else {
                rootPageIdContext.setCrossPageData(crossPageDataMap);
            }
            //按根页面缓存跨页数据
            FlowCacheData.putRootPageId2ChatSessionId(rootPageId, rootPageIdContext);
        }
        BillShowParameter param = new BillShowParameter();
        param.setFormId(billFormId);
        param.setPkId(billPkId);
        param.setCustomParam("appId", appId);
        param.setCustomParam("crossPageData", crossPageData);
        param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        log.info("打开单据 appId:{}, formId:{}, pkId:{}", appId, billFormId, billPkId);
        view.showForm(param);
    }
}
