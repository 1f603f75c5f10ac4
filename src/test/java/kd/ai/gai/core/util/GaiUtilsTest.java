package kd.ai.gai.core.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSON;

import kd.ai.gai.core.GaiTestBase;
import kd.ai.gai.core.domain.dto.GaiInitConfig;
import kd.ai.gai.core.domain.vo.ProcessData;
import kd.ai.gai.core.engine.Context;
import kd.ai.gai.core.engine.Errors;
import kd.ai.gai.core.engine.FlowCacheData;
import kd.ai.gai.core.engine.RootPageIdContext;
import kd.ai.gai.core.engine.flow.Flow;
import kd.ai.gai.core.engine.flow.MessageAction;
import kd.ai.gai.core.engine.flow.Var;
import kd.ai.gai.core.engine.flow.VarMapper;
import kd.ai.gai.core.enuz.SLIDEENV;
import kd.ai.gai.core.service.ProcessService;
import kd.bos.db.DB;
import kd.bos.entity.AppInfo;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDBizException;
import kd.bos.form.BillShowParameter;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.StandInFormView;
import kd.bos.form.container.Tab;
import kd.bos.servicehelper.websocket.PushChannel;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class GaiUtilsTest extends GaiTestBase {

    private static final String RUN = Long.toString(System.nanoTime(), 36);

    /**
     * A side panel in main window "main-tag": its tab "tabap" shows app page "app-tag" (entity of
     * appNumber), whose "_submaintab_" shows page "bill-tag".
     */
    private static StandInFormView slide(String tag, String appNumber) {
        StandInFormView main = new StandInFormView("main-" + tag + RUN);
        main.addControl("tabap", new Tab("app-" + tag + RUN));
        StandInFormView app = new StandInFormView("app-" + tag + RUN);
        app.setModel(() -> new MainEntityType("appid-" + tag, appNumber));
        app.addControl("_submaintab_", new Tab("bill-" + tag + RUN));
        StandInFormView side = new StandInFormView("side-" + tag + RUN);
        side.setMainView(main);
        return side;
    }

    private static Var var(String name) {
        Var var = new Var();
        var.setName(name);
        var.setType("text");
        return var;
    }

    private static List<String> ids(List<ProcessData> flows) {
        return flows.stream().map(ProcessData::getId).collect(Collectors.toList());
    }

    private static Map<String, String> map(String... pairs) {
        Map<String, String> map = new HashMap<>();
        for (int i = 0; i < pairs.length; i += 2) {
            map.put(pairs[i], pairs[i + 1]);
        }
        return map;
    }

    /** Runs the body with one new assistant as the only default one. */
    private static void withDefaultAssistant(String name, String picture, Runnable body) {
        List<Long> others = DB.query(ROUTE, "select fid from t_gai_assistant where fisdefault=?", new Object[]{true}, rs -> {
            List<Long> list = new ArrayList<>();
            while (rs.next()) {
                list.add(rs.getLong(1));
            }
            return list;
        });
        DB.update(ROUTE, "update t_gai_assistant set fisdefault=? where fisdefault=?", new Object[]{false, true});
        long id = DB.insert(ROUTE, "insert into t_gai_assistant (fnumber,fname,fpicture,fisdefault) values (?,?,?,?)",
                new Object[]{"A" + RUN, name, picture, true});
        try {
            body.run();
        } finally {
            DB.update(ROUTE, "delete from t_gai_assistant where fid=?", new Object[]{id});
            for (long other : others) {
                DB.update(ROUTE, "update t_gai_assistant set fisdefault=? where fid=?", new Object[]{true, other});
            }
        }
    }

    /** A flow whose message node shows the start input "customer". */
    private static Flow greetFlow() {
        Flow flow = new Flow().initNewFlow();
        flow.getStart().setInputVars(Collections.singletonList(var("customer")));
        MessageAction message = flow.appendMessageAction();
        message.setVarList(Collections.singletonList(var("text")));
        VarMapper mapper = new VarMapper();
        mapper.setInVarName("text");
        mapper.setOutNodeId(flow.getStart().getId());
        mapper.setOutVarName("customer");
        message.setInParamMap(Collections.singletonList(mapper));
        return flow;
    }

    private static String shown() {
        return awaitPush("multiMsg").getJSONArray("msgList").getJSONObject(0).getString("value");
    }

    @Test
    void sidePanelOpenedForAProcessStartsItWithThePageParams() {
        long processId = insertProcess("startapp" + RUN, "greet the customer", greetFlow());
        StandInFormView side = slide("start", "startapp" + RUN);
        side.getFormShowParameter().setCustomParam("processNumber", ProcessService.getProcessById(processId).getNumber());
        side.getFormShowParameter().setCustomParam("customer", "ACME");
        GaiUtils.getInitGaiConfig(null, side, null);
        RootPageIdContext root = GaiUtils.newContextInSlide(side);
        GaiUtils.startProcessIfHas(FlowCacheData.getContext(root.getChatSessionId()), side);

        assertEquals("ACME", shown());
        awaitPush("waitingDone");
    }

    @Test
    void initConfigFromCrossPageDataOrCustomParams() {
        long processId = insertProcess("cfgapp" + RUN, "selected", null);
        String number = ProcessService.getProcessById(processId).getNumber();
        withDefaultAssistant("Ada", "/img/ada.png", () -> {
            // Cross-page data wins over custom params; its selected number is looked up as well.
            StandInFormView side = new StandInFormView("cfg-" + RUN);
            side.getFormShowParameter().setCustomParam("processNumber", "P-1");
            GaiInitConfig config = GaiUtils.getInitGaiConfig(
                    map("selectedProcessNumber", number, "switchSide", "true", "lockSide", "no"), side, "cs1");
            assertEquals(String.valueOf(processId), config.getSelectedProcessId());
            assertEquals(Boolean.TRUE, config.getShowIcon());
            assertEquals(Boolean.TRUE, config.getSwitchSide());
            assertEquals(Boolean.FALSE, config.getLockSide());
            assertEquals(SLIDEENV.MAIN, config.getSlideEnv());
            assertEquals("cs1", config.getChatSessionId());
            assertNull(side.getPageCache().get(GaiUtils.START_PROCESS_MAP));
            assertEquals("Ada", config.getAssistantName());
            assertTrue(config.getAvatar().endsWith("/preview?path=%2Fimg%2Fada.png"), config.getAvatar());

            // Custom params: flags and env read, the whole map cached for the start, selected number -> id.
            side.getFormShowParameter().setCustomParam("showIcon", "false");
            side.getFormShowParameter().setCustomParam("slideEnv", "APP");
            side.getFormShowParameter().setCustomParam("selectedProcessNumber", number);
            config = GaiUtils.getInitGaiConfig(new HashMap<>(), side, "cs2");
            assertEquals(Boolean.FALSE, config.getShowIcon());
            assertEquals(SLIDEENV.APP, config.getSlideEnv());
            assertNull(config.getSwitchSide());
            assertEquals(String.valueOf(processId), config.getSelectedProcessId());
            Map<String, Object> cached = JSON.parseObject(side.getPageCache().get(GaiUtils.START_PROCESS_MAP));
            assertEquals(side.getFormShowParameter().getCustomParams(), cached);

            // An unknown selected number gives "".
            StandInFormView other = new StandInFormView("cfg2-" + RUN);
            other.getFormShowParameter().setCustomParam("selectedProcessNumber", "no-such-" + RUN);
            assertEquals("", GaiUtils.getInitGaiConfig(null, other, "cs3").getSelectedProcessId());
        });
    }

    @Test
    void contextsInSlideAndPromptAndRefresh() {
        String app = "ctxapp" + RUN;
        long first = insertProcess(app, "first", null);
        StandInFormView side = slide("ctx", app);
        String rootPageId = "main-ctx" + RUN;
        // Data an earlier page left for this root page stays with the new session.
        FlowCacheData.putRootPageId2ChatSessionId(rootPageId, new RootPageIdContext(rootPageId, null, map("from", "openApp")));
        withDefaultAssistant("Bob", null, () -> {
            RootPageIdContext root = GaiUtils.newContextInSlide(side);
            String chatSessionId = side.getPageCache().get(GaiUtils.CHAT_SESSION_ID);
            assertEquals(chatSessionId, root.getChatSessionId());
            RootPageIdContext cached = FlowCacheData.getContextByRootPageId(rootPageId);
            assertEquals(chatSessionId, cached.getChatSessionId());
            assertEquals(map("from", "openApp"), cached.getCrossPageData());
            Context context = FlowCacheData.getContext(chatSessionId);
            assertEquals(side.getPageId(), context.getAssistantPageId());
            assertEquals(rootPageId, context.getRootPageId());
            assertEquals("Bob", context.getAssistant().getName());
            assertEquals(Collections.singletonList(String.valueOf(first)), ids(context.getFlowList()));

            // The user moved to another bill page of the app: page id and flows are refreshed and re-cached.
            long second = insertProcess(app, "second", null);
            GaiUtils.refreshBizPageId(context, side);
            Context refreshed = FlowCacheData.getContext(chatSessionId);
            assertEquals("bill-ctx" + RUN, refreshed.getBizPageId());
            assertEquals(Arrays.asList(String.valueOf(first), String.valueOf(second)), ids(refreshed.getFlowList()));
            // Same page: nothing is reloaded.
            refreshed.setFlowList(null);
            GaiUtils.refreshBizPageId(refreshed, side);
            assertNull(refreshed.getFlowList());
        });

        // The prompt page: root and biz page are its parent page, the assistant id 0.
        StandInFormView parent = new StandInFormView("promptParent-" + RUN);
        StandInFormView prompt = new StandInFormView("prompt-" + RUN);
        prompt.setParentView(parent);
        GaiUtils.newContextInPrompt(prompt);
        Context context = FlowCacheData.getContext(prompt.getPageCache().get(GaiUtils.CHAT_SESSION_ID));
        assertEquals(parent.getPageId(), context.getRootPageId());
        assertEquals(parent.getPageId(), context.getBizPageId());
        assertEquals(prompt.getPageId(), context.getAssistantPageId());
        assertEquals(0L, context.getAssistant().getId());
    }

    @Test
    void startProcessByNumberOrStartProcessNumber() {
        long processId = insertProcess("numapp" + RUN, "greet", greetFlow());
        StandInFormView side = slide("num", "numapp" + RUN);
        Context context = Context.create(0L, "main-num" + RUN, side.getPageId(), "biz", null);
        assertThrows(KDBizException.class, () -> GaiUtils.startProcess("no-such-" + RUN, context, new HashMap<>()));
        // Nothing cached, or no number in the cached params: nothing starts.
        GaiUtils.startProcessIfHas(context, side);
        side.getPageCache().put(GaiUtils.START_PROCESS_MAP, JSON.toJSONString(map("customer", "ACME")));
        GaiUtils.startProcessIfHas(context, side);
        assertTrue(PushChannel.sent().isEmpty());
        // Opened with "startProcessNumber" (no "processNumber"): that process starts.
        side.getFormShowParameter().setCustomParam("startProcessNumber", ProcessService.getProcessById(processId).getNumber());
        side.getFormShowParameter().setCustomParam("customer", "Zed");
        GaiUtils.getInitGaiConfig(null, side, null);
        GaiUtils.startProcessIfHas(context, side);
        assertEquals("Zed", shown());
    }

    @Test
    void openAppAndBill() {
        StandInFormView side = slide("open", "openapp" + RUN);
        AppMetadataCache.register(new AppInfo("sales" + RUN, "home-" + RUN));
        GaiUtils.openApp(side, "Sales", "sales" + RUN, "gai", "sal_order", "{\"k\":\"v\"}");
        FormShowParameter shown = side.getShownForms().get(0);
        assertEquals("pc_main_console", shown.getFormId());
        assertEquals("Sales", shown.getCaption());
        assertEquals(ShowType.NewWindow, shown.getOpenStyle().getShowType());
        Map<String, Object> params = new HashMap<>();
        params.put("appNumber", "sales" + RUN);
        params.put("source", "gai");
        params.put("entityNumber", "sal_order");
        params.put("crossPageData", "{\"k\":\"v\"}");
        assertEquals(params, shown.getCustomParams());
        RootPageIdContext home = FlowCacheData.getContextByRootPageId("home-" + RUN);
        assertNull(home.getChatSessionId());
        assertEquals(map("k", "v"), home.getCrossPageData());
        AppMetadataCache.register(new AppInfo("plain" + RUN, "home2-" + RUN));
        GaiUtils.openApp(side, "Plain", "plain" + RUN, "gai", "x", null);
        assertNull(FlowCacheData.getContextByRootPageId("home2-" + RUN));

        // A bill opens as a tab of this main window; the root page keeps its session and gets the data.
        String rootPageId = "main-open" + RUN;
        FlowCacheData.putRootPageId2ChatSessionId(rootPageId, new RootPageIdContext(rootPageId, "cs-open", null));
        GaiUtils.showBillForm(side, "app1", "sal_order", "1001", "{\"bill\":\"1\"}");
        BillShowParameter bill = (BillShowParameter) side.getShownForms().get(2);
        assertEquals("sal_order", bill.getFormId());
        assertEquals("1001", bill.getPkId());
        assertEquals("app1", bill.getCustomParams().get("appId"));
        assertEquals("{\"bill\":\"1\"}", bill.getCustomParams().get("crossPageData"));
        assertEquals(ShowType.MainNewTabPage, bill.getOpenStyle().getShowType());
        RootPageIdContext root = FlowCacheData.getContextByRootPageId(rootPageId);
        assertEquals("cs-open", root.getChatSessionId());
        assertEquals(map("bill", "1"), root.getCrossPageData());
    }

    @Test
    void pageAndAppIds() {
        String missingPage = "nopage-" + RUN;
        StandInFormView page = new StandInFormView("page-" + RUN);
        for (String step : new String[]{"form view", "data model", "main entity type"}) {
            if ("main entity type".equals(step)) {
                page.setModel(() -> null);
            }
            String pageId = "form view".equals(step) ? missingPage : page.getPageId();
            KDBizException e = assertThrows(KDBizException.class, () -> GaiUtils.getAppIdByPageId(pageId));
            assertEquals(Errors.getAppIdError(pageId, step).getCode(), e.getErrorCode().getCode());
            assertTrue(e.getErrorCode().getMessage().contains(step + " is null"), e.getErrorCode().getMessage());
        }
        page.setModel(() -> new MainEntityType("appid-1", "app1"));
        assertEquals("appid-1", GaiUtils.getAppIdByPageId(page.getPageId()));

        // Without a main view: the parent page and its app.
        StandInFormView side = new StandInFormView("side-" + RUN);
        side.setParentView(page);
        assertEquals(page.getPageId(), GaiUtils.getCurrentBizPageId(side));
        assertEquals("app1", GaiUtils.getCurrentBizAppId(side));
        assertEquals(page.getPageId(), GaiUtils.getRootPageId(side));
        // With a main view: the sub tab inside the current app page, that page's app, the main page.
        StandInFormView inMain = slide("ids", "app2");
        assertEquals("bill-ids" + RUN, GaiUtils.getCurrentBizPageId(inMain));
        assertEquals("app2", GaiUtils.getCurrentBizAppId(inMain));
        assertEquals("main-ids" + RUN, GaiUtils.getRootPageId(inMain));
        // The current app tab's page is not open: no ids.
        ((Tab) inMain.getMainView().getControl("tabap")).setCurrentTab("closed-" + RUN);
        assertNull(GaiUtils.getCurrentBizPageId(inMain));
        assertNull(GaiUtils.getCurrentBizAppId(inMain));
    }

    @Test
    void agreementsAndTheLicenceGate() {
        String tenant = "tenant-" + RUN;
        assertFalse(GaiUtils.isTenantAgree(tenant));
        DB.update(ROUTE, "insert into t_gai_tenant_agreement (ftenantid,fisagree) values (?,?)", new Object[]{tenant, false});
        assertFalse(GaiUtils.isTenantAgree(tenant));
        DB.update(ROUTE, "insert into t_gai_tenant_agreement (ftenantid,fisagree) values (?,?)", new Object[]{tenant, true});
        assertTrue(GaiUtils.isTenantAgree(tenant));

        long user = System.nanoTime();
        assertFalse(GaiUtils.isUserAgree(user));
        DB.update(ROUTE, "insert into t_gai_user_agreement (fuser,fisagree) values (?,?)", new Object[]{user, true});
        assertTrue(GaiUtils.isUserAgree(user));

        // The licence stand-in refuses everyone.
        assertFalse(GaiUtils.canOpenSide(1001L));
    }
}
