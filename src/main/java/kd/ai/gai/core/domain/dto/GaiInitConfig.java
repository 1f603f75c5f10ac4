/*
 * Carries the start-up settings for the AI assistant: icon and side options, the slide
 * environment, the chat session id, and which process the dropdown preselects or starts, with its
 * parameters. It also holds the assistant name, the avatar and whether the user agreed. Every
 * constructor reads ParameterService.isSupportNewPortal() once and stores the result in newPortal.
 * That value is not refreshed afterwards unless setNewPortal is called. toString serializes the
 * whole object to JSON with fastjson, so it is the form in which these settings are printed.
 */
package kd.ai.gai.core.domain.dto;

import com.alibaba.fastjson.JSONObject;

import java.util.Map;

import kd.ai.gai.core.enuz.SLIDEENV;
import kd.bos.base.parameter.ParameterService;

public class GaiInitConfig {
    /**
     * showIcon, newPortal, switchSide and lockSide are Boolean wrappers and can stay null. The
     * primitive userAgree, by contrast, starts false.
     */
    private Boolean showIcon;
    //给下拉框默认选中的 流程编号
    private String selectedProcessNumber;
    //给下拉框默认选中的 流程编号，会启动该流程
    private String startProcessNumber;
    //给下拉框默认选中的 流程id
    private String selectedProcessId;
    //给下拉框默认选中的 流程id，会启动该流程
    private String startProcessId;
    //启动流程时的参数
    private Map<String, String> startParams;
    private String chatSessionId;
    private SLIDEENV slideEnv;
    private Boolean newPortal;
    private Boolean switchSide;
    private Boolean lockSide;
    //AI助手名称
    private String assistantName;
    //头像地址
    private String avatar;
    private boolean userAgree;


    public GaiInitConfig() {
        this.newPortal = ParameterService.isSupportNewPortal();
    }

    /**
     * Only this constructor defaults slideEnv: a null argument becomes SLIDEENV.MAIN. The other
     * constructors leave slideEnv null.
     */
    public GaiInitConfig(Boolean showIcon, Boolean switchSide, Boolean lockSide, SLIDEENV slideEnv, String chatSessionId) {
        this.showIcon = showIcon;
        this.switchSide = switchSide;
        this.slideEnv = slideEnv == null ? SLIDEENV.MAIN : slideEnv;
        this.chatSessionId = chatSessionId;
        this.lockSide = lockSide;
        this.newPortal = ParameterService.isSupportNewPortal();
    }

    /**
     * Session-only form: switchSide is set to null explicitly, and showIcon, lockSide and slideEnv
     * also stay null.
     */
    public GaiInitConfig(String chatSessionId) {
        this.chatSessionId = chatSessionId;
        this.switchSide = null;
        this.newPortal = ParameterService.isSupportNewPortal();
    }

    public String getStartProcessId() {
        return this.startProcessId;
    }

    public void setStartProcessId(String startProcessId) {
        this.startProcessId = startProcessId;
    }

    public Boolean getLockSide() {
        return this.lockSide;
    }

    public void setLockSide(Boolean lockSide) {
        this.lockSide = lockSide;
    }

    public Boolean getShowIcon() {
        return showIcon;
    }

    public void setShowIcon(Boolean showIcon) {
        this.showIcon = showIcon;
    }

    public String getSelectedProcessNumber() {
        return selectedProcessNumber;
    }

    public void setSelectedProcessNumber(String selectedProcessNumber) {
        this.selectedProcessNumber = selectedProcessNumber;
    }

    public String getStartProcessNumber() {
        return startProcessNumber;
    }

    public void setStartProcessNumber(String startProcessNumber) {
        this.startProcessNumber = startProcessNumber;
    }

    public Boolean getSwitchSide() {
        return switchSide;
    }

    public void setSwitchSide(Boolean switchSide) {
        this.switchSide = switchSide;
    }

    public String getSelectedProcessId() {
        return selectedProcessId;
    }

    public void setSelectedProcessId(String selectedProcessId) {
        this.selectedProcessId = selectedProcessId;
    }

    public SLIDEENV getSlideEnv() {
        return slideEnv;
    }

    public void setSlideEnv(SLIDEENV slideEnv) {
        this.slideEnv = slideEnv;
    }


    /**
     * fastjson builds the JSON from the public getters, so a new field appears in the output only
     * if it gets a getter. isUserAgree is picked up as the property userAgree.
     */
    @Override
    public String toString() {
        return JSONObject.toJSONString(this);
    }

    public String getChatSessionId() {
        return chatSessionId;
    }

    public void setChatSessionId(String chatSessionId) {
        this.chatSessionId = chatSessionId;
    }

    public Map<String, String> getStartParams() {
        return startParams;
    }

    public void setStartParams(Map<String, String> startParams) {
        this.startParams = startParams;
    }

    public Boolean getNewPortal() {
        return newPortal;
    }

    public void setNewPortal(Boolean newPortal) {
        this.newPortal = newPortal;
    }

    public String getAssistantName() {
        return assistantName;
    }

    public void setAssistantName(String assistantName) {
        this.assistantName = assistantName;
    }

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public boolean isUserAgree() {
        return userAgree;
    }

    public void setUserAgree(boolean userAgree) {
        this.userAgree = userAgree;
    }
}
