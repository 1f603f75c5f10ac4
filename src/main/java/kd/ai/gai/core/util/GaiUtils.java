/*
 * Static helpers that connect form views, the process engine and platform queries for the
 * assistant side panel. Conversion helpers turn JSON objects, maps and object fields into string
 * maps, and buildUrlQueryString encodes such a map as a query string. View helpers walk from a
 * panel view through its main view's current tabs to find the business app and page. They also
 * find the root page id, which keys the RootPageIdContext entries held in FlowCacheData.
 * getInitGaiConfig reads cross-page data or form custom params into a GaiInitConfig and may cache
 * a start-process map in the page cache, which startProcessIfHas later reads to run a
 * StartFlowMessage. The remaining helpers query service streaming support, tenant and user
 * agreement, and licensing.
 */
package kd.ai.gai.core.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.ai.gai.core.domain.dto.Assistant;
import kd.ai.gai.core.domain.dto.GaiInitConfig;
import kd.ai.gai.core.domain.dto.Process;
import kd.ai.gai.core.domain.vo.ProcessData;
import kd.ai.gai.core.engine.Context;
import kd.ai.gai.core.engine.Errors;
import kd.ai.gai.core.engine.FlowCacheData;
import kd.ai.gai.core.engine.HandlerFactory;
import kd.ai.gai.core.engine.Result;
import kd.ai.gai.core.engine.RootPageIdContext;
import kd.ai.gai.core.engine.message.StartFlowMessage;
import kd.ai.gai.core.enuz.SLIDEENV;
import kd.ai.gai.core.service.AssistantService;
import kd.ai.gai.core.service.FilePreviewService;
import kd.ai.gai.core.service.ProcessService;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.AppInfo;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.license.api.LicenseCheckResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.SessionManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.license.LicenseServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.bos.util.StringUtils;

public class GaiUtils {

    private static final Log log = LogFactory.getLog(GaiUtils.class);

    /**
     * Page cache key under which newContextInSlide and newContextInPrompt store the chat session
     * id of the Context they create.
     */
    public static final String CHAT_SESSION_ID = "chatSessionId";

    /**
     * Page cache key for the JSON of the custom params map, written by getInitGaiConfig when it
     * finds a process to start and read back by startProcessIfHas.
     */
    public static final String START_PROCESS_MAP = "startProcessData";

    /**
     * Each value is rendered with String.valueOf, so a null value becomes the text "null"; for
     * example an entry a=1 gives a -> "1".
     */
    public static Map<String, String> toMap(JSONObject json) {
        Map<String, String> map = new HashMap<>(16);
        for (Map.Entry<String, Object> entry : json.entrySet()) {
            String key = entry.getKey();
            Object value = entry.getValue();
            map.put(key, String.valueOf(value));
        }
        return map;
    }

    /**
     * Reads only the fields declared on the object's own class, not inherited ones, and casts each
     * value to String, so every such field is expected to hold a String or null. A field that
     * cannot be read raises IllegalAccessException, which is logged, and that field is left out of
     * the map. Null input gives null rather than an empty map.
     */
    public static Map<String, String> objectToMap(Object obj) {
        if (obj == null) {
            return null;
        }
        Map<String, String> resultMap = new HashMap<>(16);
        Field[] fields = obj.getClass().getDeclaredFields();
        for (Field field : fields) {
            try {
                resultMap.put(field.getName(), (String) field.get(obj));
            } catch (IllegalAccessException e) {
                log.error(e);
            }
        }
        return resultMap;
    }

    /**
     * Joins the entries as key=value pairs separated by '&' and URL-encodes both sides as UTF-8;
     * for example q -> "a b" gives q=a+b. Pairs follow the map's iteration order, and an empty map
     * gives an empty string.
     */
    public static String buildUrlQueryString(Map<String, String> params) {
        StringBuilder sb = new StringBuilder();
        try {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                if (sb.length() > 0) {
                    sb.append('&');
                }
                sb.append(URLEncoder.encode(entry.getKey(), "UTF-8"))
                        .append('=')
                        .append(URLEncoder.encode(entry.getValue(), "UTF-8"));
            }
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is a charset every Java platform must support, so this branch only satisfies
            // the checked exception.
            throw new KDBizException("UTF-8 encoding not supported.");
        }
        return sb.toString();
    }

    /**
     * Unlike objectToMap, a null map gives an empty map here. Null values become the text "null"
     * through String.valueOf.
     */
    public static Map<String, String> convertToStringMap(Map<String, Object> map) {
        if (map == null) {
            return new HashMap<>();
        }
        Map<String, String> result = new HashMap<>(16);
        for (Map.Entry<String, Object> entry : map.entrySet()) {
            String key = entry.getKey();
            Object value = entry.getValue();
            String strValue = String.valueOf(value);
            result.put(key, strValue);
        }
        return result;
    }


    public static void showBillForm(IFormView view, String appId, String billFormId, String billPkId,
                                    String crossPageData) {
        ShowFormUtil.openBill(appId, billFormId, billPkId, view, crossPageData);
    }

    /**
     * Opens pc_main_console in a new window and passes the app number, source, entity number and
     * cross-page data as custom params. When cross-page data is present, it is first parsed as a
     * string map and cached under the app's home page id. A later FlowCacheData lookup of that
     * page id, as in newContextInSlide, then finds it.
     */
    public static void openApp(IFormView view, String caption, String appNumber, String source, String entityNumber,
                               String crossPageData) {
        AppInfo appInfo = AppMetadataCache.getAppInfo(appNumber);
        String mainPageId = appInfo.getHomeId();
        if(!StringUtils.isEmpty(crossPageData)){
            // crossPageData must be a JSON object text; parseObject throws on malformed input.
            Map<String, String> crossPageDataMap = JSON.parseObject(crossPageData, new TypeReference<Map<String, String>>(){});
            //按应用首页缓存跨页数据
            RootPageIdContext rootPageIdContext = new RootPageIdContext(mainPageId, null, crossPageDataMap);
            FlowCacheData.putRootPageId2ChatSessionId(mainPageId, rootPageIdContext);
        }
        FormShowParameter param = new FormShowParameter();
        param.setFormId("pc_main_console");
        param.setCaption(caption);
        param.setCustomParam("appNumber", appNumber);
        param.setCustomParam("source", source);
        param.setCustomParam("entityNumber", entityNumber);
        param.setCustomParam("crossPageData", crossPageData);
        param.getOpenStyle().setShowType(ShowType.NewWindow);
        view.showForm(param);
    }

    /**
     * Resolves the page in the current session without plugins and returns its main entity type's
     * app id. Each missing link (view, model or entity type) raises a KDBizException whose message
     * names that link.
     */
    public static String getAppIdByPageId(String pageId) {
        IFormView formView = SessionManager.getCurrent().getViewNoPlugin(pageId);
        if (formView == null) {
            throw new KDBizException(Errors.getAppIdError(pageId, "form view"));
        }
        IDataModel dataModel = formView.getModel();
        if (dataModel == null) {
            throw new KDBizException(Errors.getAppIdError(pageId, "data model"));
        }
        MainEntityType entityType = dataModel.getDataEntityType();
        if (entityType == null) {
            throw new KDBizException(Errors.getAppIdError(pageId, "main entity type"));
        }
        return entityType.getAppId();
    }

    /**
     * Looks the process up by id and hands it to the Process overload. An unknown id is logged and
     * raised as a KDBizException.
     */
    public static void startProcess(long processId, Context context, Map<String, String> paramMap) {
        Process process = ProcessService.getProcessById(processId);
        if (process == null) {
            log.info("流程 processId :{}不存在", processId);
            throw new KDBizException("流程 processId ：" + processId + "不存在");
        }
        startProcess(process, context, paramMap);
    }

    /**
     * Same as the id overload, but the process is looked up by its number.
     */
    public static void startProcess(String processNumber, Context context, Map<String, String> paramMap) {
        Process process = ProcessService.getProcessByNumber(processNumber);
        if (process == null) {
            log.info("流程 processId :{}不存在", processNumber);
            throw new KDBizException("流程 processId ：" + processNumber + "不存在");
        }
        startProcess(process, context, paramMap);
    }

    /**
     * Builds a StartFlowMessage carrying the process id, the context's chat session id and the
     * given params as inputs, then runs it through HandlerFactory. The Result is only logged and
     * is neither returned nor checked.
     */
    public static void startProcess(Process process, Context context, Map<String, String> paramMap) {
        StartFlowMessage startFlowMessage = new StartFlowMessage();
        startFlowMessage.setProcessId(process.getId());
        startFlowMessage.setChatSessionId(context.getChatSessionId());
        startFlowMessage.setInParams(paramMap);
        Result result = HandlerFactory.runHandler(context, startFlowMessage);
        log.info("启动流程process ({})：{}", process.getNumber(), JSON.toJSON(result));
    }

    /**
     * Without a main view, the parent view's entity gives the business app number. Otherwise the
     * main view's "tabap" control names the current app page, and that page's entity supplies the
     * number; the result is null when that page has no view.
     */
    public static String getCurrentBizAppId(IFormView thisView) {
        IFormView mainView = thisView.getMainView();
        if (null == mainView) {
            return thisView.getParentView().getModel().getDataEntityType().getBizAppNumber();
        }
        Tab tabap = mainView.getControl("tabap");
        String appPageId = tabap.getCurrentTab();
        IFormView view = thisView.getViewNoPlugin(appPageId);
        if(view == null){
            //当前页签视图不存在，返回为空
            return null;
        }
        return view.getModel().getDataEntityType().getBizAppNumber();
    }

    /**
     * Follows the same path as getCurrentBizAppId but returns a page id. With no main view it is
     * the parent's page id; otherwise it is the current tab of the "_submaintab_" control inside
     * the current app page, two tab levels down.
     */
    public static String getCurrentBizPageId(IFormView thisView) {
        IFormView mainView = thisView.getMainView();
        if (null == mainView) {
            return thisView.getParentView().getPageId();
        }
        // 获取当前应用页签的视图
        Tab tabap = mainView.getControl("tabap");
        String appPageId = tabap.getCurrentTab();
        IFormView view = thisView.getViewNoPlugin(appPageId);
        if(view == null){
            //当前页签视图不存在，返回为空
            return null;
        }
        Tab submaintab = view.getControl("_submaintab_");
        return submaintab.getCurrentTab();
    }

    /**
     * Reads the map that getInitGaiConfig cached under START_PROCESS_MAP. The whole map, including
     * the process number keys, is passed as the process input params.
     */
    public static void startProcessIfHas(Context context, IFormView thisView) {
        String startProcessMapCache = thisView.getPageCache().get(START_PROCESS_MAP);
        if (kd.bos.dataentity.utils.StringUtils.isEmpty(startProcessMapCache)) {
            return;
        }
        Map<String, String> map = JSON.parseObject(startProcessMapCache, new TypeReference<Map<String, String>>(){});
        String processNumber = map.get("processNumber");
        // As in getInitGaiConfig, "startProcessNumber" names the process when "processNumber" is
        // missing or empty; with neither nothing is started.
        if (kd.bos.dataentity.utils.StringUtils.isEmpty(processNumber)) {
            processNumber = map.get("startProcessNumber");
        }
        if (kd.bos.dataentity.utils.StringUtils.isEmpty(processNumber)) {
            log.info("map缓存中的processNumber不存在：{}", map);
            return;
        }
        GaiUtils.startProcess(processNumber, context, map);
    }

    /**
     *   新建上下文，并维护rootPageId与RootPageIdContext的映射，
     *   chatSessionId缓存到当前页面
     */
    public static RootPageIdContext newContextInSlide(IFormView thisView) {
        String bizAppId = GaiUtils.getCurrentBizAppId(thisView);
        // Processes offered in the new context belong to the business app in the current tab;
        // bizAppId is null when that tab has no view.
        List<ProcessData> processListData = ProcessService.getProcessListDataByAppid(bizAppId);
        Assistant assistant = AssistantService.getDefault();
        // Falls back to an empty Assistant, so Context.create never gets null here.
        assistant = (assistant == null ? new Assistant() : assistant);
        String rootPageId = GaiUtils.getRootPageId(thisView);
        String assistantPageId = thisView.getPageId();
        // The root page id is passed both as the root and as the business page id;
        // refreshBizPageId later replaces the business page id with the current tab's page.
        Context context = Context.create(assistant, rootPageId, assistantPageId, rootPageId, processListData);
        String chatSessionId = context.getChatSessionId();
        // An existing entry, such as one that openApp stored with cross-page data, keeps its data
        // and only takes the new session id.
        RootPageIdContext rootPageIdContext = FlowCacheData.getContextByRootPageId(rootPageId);
        //不存在时新建rootPageIdContext，否则更新chatSessionId
        if(null == rootPageIdContext){
            rootPageIdContext = new RootPageIdContext(rootPageId, chatSessionId, null);
        }else{
            rootPageIdContext.setChatSessionId(chatSessionId);
        }
        //维护rootPageId和RootPageIdContext的映射
        FlowCacheData.putRootPageId2ChatSessionId(rootPageId, rootPageIdContext);
        //缓存上下文chatSessionId
        thisView.getPageCache().put(CHAT_SESSION_ID, chatSessionId);
        return rootPageIdContext;
    }

    /**
     * Creates a context with 0L as the assistant argument and a null process list, using the
     * parent view's page as the business page. Only the session id is kept, in the page cache; the
     * Context itself is not returned.
     */
    public static void newContextInPrompt(IFormView thisView) {
        String rootPageId = GaiUtils.getRootPageId(thisView);
        //新建上下文
        Context context = Context.create(0L, rootPageId, thisView.getPageId(), thisView.getParentView().getPageId(), null);
        String chatSessionId = context.getChatSessionId();
        //缓存上下文chatSessionId
        thisView.getPageCache().put(CHAT_SESSION_ID, chatSessionId);
    }

    /**
     * Parses the value's text with Boolean.valueOf, so only "true" in any letter case gives TRUE
     * and any other non-null value gives FALSE. A null map or a missing key gives null.
     */
    public static Boolean getBoolean(String key, Map<String, Object> map) {
        if (map == null) {
            return null;
        }
        Object obj = map.get(key);
        if (obj == null) {
            return null;
        }
        return Boolean.valueOf(obj + "");
    }

    /**
     * Same rule as the other overload, for a string map, with the map as the first argument.
     */
    public static Boolean getBoolean(Map<String, String> map, String key) {
        if (map == null) {
            return null;
        }
        String obj = map.get(key);
        if (obj == null) {
            return null;
        }
        return Boolean.valueOf(obj);
    }

    /**
     * Rebinds the context to the page now shown. When the current business page is null or differs
     * from the cached one, the method stores the new id, reloads the process list for the current
     * business app and writes the context back to FlowCacheData under its session id. A null page
     * id always triggers the reload, even when the cached id is also null.
     */
    public static void refreshBizPageId(Context context, IFormView thisView) {
        String bizPageId = GaiUtils.getCurrentBizPageId(thisView);
        String cachePageId = context.getBizPageId();
        log.info("refreshBizPageId,getCurrentBizPageId:{},context cacheBizPageId {}", bizPageId, cachePageId);
        if (bizPageId == null || !bizPageId.equals(cachePageId)) {
            context.setBizPageId(bizPageId);
            String bizAppId = GaiUtils.getCurrentBizAppId(thisView);
            List<ProcessData> processListData = ProcessService.getProcessListDataByAppid(bizAppId);
            context.setFlowList(processListData);
            FlowCacheData.putContext(context.getChatSessionId(), context);
        }
    }

    /**
     * Defaults are: icon shown, switchSide FALSE, lockSide null, env MAIN, and no start or
     * selected process.
     */
    public static GaiInitConfig getInitGaiConfig(Map<String, String> crossPageData, IFormView thisView, String chatSessionId){
        Boolean showIcon = Boolean.TRUE;
        Boolean switchSide = Boolean.FALSE;
        Boolean lockSide = null;
        String startProcessNumber = "";
        String selectedProcessNumber = "";
        SLIDEENV slideEnv = SLIDEENV.MAIN;
        String selectedProcessId = "";
        // Cross-page data takes precedence over custom params; in that branch showIcon stays TRUE
        // and slideEnv stays MAIN. Either way the selected process number is looked up below.
        if(null != crossPageData && !crossPageData.isEmpty()){
            //侧边栏跨页初始化
            selectedProcessNumber = crossPageData.getOrDefault("selectedProcessNumber", "");
            // getBoolean returns null for an absent key, so switchSide can end up null instead of
            // keeping its FALSE default.
            switchSide = getBoolean(crossPageData, "switchSide");
            lockSide = getBoolean(crossPageData, "lockSide");
            log.info("跨页数据传递：{}", crossPageData);
        }else{
            //侧边栏页面初始化
            Map<String, Object> map = thisView.getFormShowParameter().getCustomParams();
            if(map != null && !map.isEmpty()){
                // Once any custom params exist, a missing showIcon key gives null, not the TRUE
                // default.
                showIcon = getBoolean("showIcon", map);
                // slideEnv must be the exact name of a SLIDEENV constant. Any other text makes
                // valueOf throw IllegalArgumentException, and a non-String value fails the cast.
                slideEnv = SLIDEENV.valueOf((String)map.getOrDefault("slideEnv", SLIDEENV.MAIN.toString()));
                switchSide = getBoolean("switchSide", map);
                lockSide = getBoolean("lockSide", map);
                startProcessNumber = (String)map.getOrDefault("processNumber", "");
                if(kd.bos.dataentity.utils.StringUtils.isEmpty(startProcessNumber)){
                    startProcessNumber =  (String)map.getOrDefault("startProcessNumber", "");
                }
                if(kd.bos.dataentity.utils.StringUtils.isNotEmpty(startProcessNumber)){
                    log.info("需要启动流程{}", startProcessNumber);
                    // The whole custom params map is cached, not just the number, so
                    // startProcessIfHas passes every param to the started process.
                    thisView.getPageCache().put(GaiUtils.START_PROCESS_MAP, JSON.toJSONString(map));
                }
                selectedProcessNumber = (String)map.getOrDefault("selectedProcessNumber", "");
            }
        }
        // An unknown selected number is only logged, and selectedProcessId stays empty.
        if(!kd.bos.dataentity.utils.StringUtils.isEmpty(selectedProcessNumber)){
            Process process = ProcessService.getProcessByNumber(selectedProcessNumber);
            if(process == null){
                log.info("process:{} 查询不到", selectedProcessNumber);
            }else{
                selectedProcessId = process.getId() + "";
            }
        }
        GaiInitConfig gaiInitConfig = new GaiInitConfig(showIcon, switchSide, lockSide, slideEnv, chatSessionId);
        gaiInitConfig.setSelectedProcessId(selectedProcessId);
        // Name and avatar come from the default assistant. The avatar is set only when a picture
        // is present, converted to a preview URL through FilePreviewService.
        Assistant assistant = AssistantService.getDefault();
        if(null != assistant){
            String pictureString = assistant.getPicture();
            if(!StringUtils.isEmpty(pictureString)){
                gaiInitConfig.setAvatar(FilePreviewService.getPreviewUrl(pictureString));
            }
            gaiInitConfig.setAssistantName(assistant.getName());
        }
        return gaiInitConfig;
    }

    /**
     * This id is the key under which newContextInSlide and openApp store RootPageIdContext entries
     * in FlowCacheData.
     */
    public static String getRootPageId(IFormView thisView) {
        IFormView iFormView = thisView.getMainView();
        // mainView为空时取父视图
        if(iFormView == null){
            iFormView = thisView.getParentView();
        }
        return iFormView.getPageId();
    }

    /**
     * Queries aicc_service by number, and an unknown number gives false. Otherwise the
     * supportstream value is cast and unboxed, so it is expected to be a non-null Boolean.
     */
    public static boolean getStream(String serviceNumber) {
        DynamicObject serviceObj = QueryServiceHelper.queryOne("aicc_service", "id,number,supportstream",
            new QFilter[] {new QFilter("number", "=", serviceNumber)});
        if (serviceObj == null) {
            return false;
        }
        return (Boolean) serviceObj.get("supportstream");
    }

    /**
     * The tenant counts as agreed when any of its gai_tenant_agreement rows has isagree set. No
     * rows, or rows that are all false, give false.
     */
    public static boolean isTenantAgree(String tenantId) {
        QFilter filter = new QFilter("tenantid", "=", tenantId);
        DynamicObjectCollection agreements = QueryServiceHelper.query("gai_tenant_agreement", "isagree", new QFilter[] {filter});
        if (CollectionUtils.isEmpty(agreements)) {
            return false;
        }
        for (DynamicObject agreement : agreements) {
            boolean isAgree = agreement.getBoolean("isagree");
            if (isAgree) {
                return true;
            }
        }
        return false;
    }

    /**
     * Reads one gai_user_agreement row for the user; with no row the user counts as not agreed.
     */
    public static boolean isUserAgree(Long userId) {
        QFilter userFilter = new QFilter("user", "=", userId);
        DynamicObject agreement = QueryServiceHelper.queryOne("gai_user_agreement", "isagree", new QFilter[] {userFilter});
        if (agreement == null) {
            return false;
        }
        return agreement.getBoolean("isagree");
    }

    public static boolean canOpenSide(Long userId) {


        String version = LicenseServiceHelper.getProductVersion();
        //版本为1.0时直接返回true
        if("1.0".equals(version)){
            return true;
        }
        // Both license calls use the same 606L argument. A non-positive total denies the panel
        // before the per-user check runs, and otherwise the user's check result decides.
        int totalNumber = LicenseServiceHelper.getTotalNumber(606L);
        if(totalNumber <= 0){
            return false;
        }
        LicenseCheckResult licenseCheckResult = LicenseServiceHelper.checkUserInGroup(userId, 606L);
        return licenseCheckResult.getHasLicense();
    }
}
