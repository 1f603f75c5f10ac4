/*
 * Holds a prompt definition. It carries identifying and descriptive text (name, number, useorg,
 * desc), the prompt text and remembercount. It also carries a set of boolean flags, the chosen LLM
 * and LlmStyle, linked repository and chunk ids, input and output variable lists, a creation time
 * and an encryption flag. All fields are plain mutable state reached through getters and setters.
 * The lists and the Date are stored and returned exactly as given, so callers share them with this
 * object. The two constructors set at most the id, leaving references null, numbers 0 and flags
 * false.
 */
package kd.ai.gai.core.domain.dto;

import java.util.Date;
import java.util.List;

import kd.ai.gai.core.enuz.LLM;
import kd.ai.gai.core.enuz.LlmStyle;

public class Prompt {

    private long id;
    private String name;
    private String number;
    private String useorg;
    private String desc;
    private int remembercount;
    /**
     * currency, dev_assistant and business_assistant are independent booleans, and nothing here
     * makes them exclusive of one another.
     */
    private boolean currency;
    private boolean dev_assistant;
    private boolean business_assistant;
    /**
     * creativity, balance and precision are separate flags stored apart from llmStyle. This class
     * does not keep them consistent with each other or with llmStyle, so whoever sets one has to
     * decide the others.
     */
    private boolean creativity;
    private boolean balance;
    private boolean precision;
    private LLM llm;
    private LlmStyle llmStyle;
    /**
     * repoIds and chunkIdList hold ids only; the repositories and chunks they point to are not
     * loaded by this class.
     */
    private List<Long> repoIds;
    private Date createTime;
    /**
     * The field is named isEncrypt but is exposed through isEncrypt() and setEncrypt(), so
     * bean-based tools see a property called encrypt.
     */
    private boolean isEncrypt;

    private String prompt;
    private List<PromptInVar> promptInVarList;
    private List<PromptOutVar> promptOutVarList;
    private List<Long> chunkIdList;

    /**
     * Id-only form; every other field keeps its default until set.
     */
    public Prompt(long id) {
        this.id = id;
    }

    public Prompt() {
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public List<Long> getRepoIds() {
        return repoIds;
    }

    public void setRepoIds(List<Long> repoIds) {
        this.repoIds = repoIds;
    }

    public void setPromptInVarList(List<PromptInVar> promptInVarList) {
        this.promptInVarList = promptInVarList;
    }

    public List<PromptInVar> getPromptInVarList() {
        return promptInVarList;
    }

    public List<PromptOutVar> getPromptOutVarList() {
        return promptOutVarList;
    }

    public void setPromptOutVarList(List<PromptOutVar> promptOutVarList) {
        this.promptOutVarList = promptOutVarList;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getUseorg() {
        return useorg;
    }

    public void setUseorg(String useorg) {
        this.useorg = useorg;
    }

    public LlmStyle getLlmStyle() {
        return llmStyle;
    }

    public void setLlmStyle(LlmStyle llmStyle) {
        this.llmStyle = llmStyle;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public boolean isCurrency() {
        return currency;
    }

    public void setCurrency(boolean currency) {
        this.currency = currency;
    }

    public boolean isDev_assistant() {
        return dev_assistant;
    }

    public void setDev_assistant(boolean dev_assistant) {
        this.dev_assistant = dev_assistant;
    }

    public boolean isBusiness_assistant() {
        return business_assistant;
    }

    public void setBusiness_assistant(boolean business_assistant) {
        this.business_assistant = business_assistant;
    }

    public boolean isCreativity() {
        return creativity;
    }

    public void setCreativity(boolean creativity) {
        this.creativity = creativity;
    }

    public boolean isBalance() {
        return balance;
    }

    public void setBalance(boolean balance) {
        this.balance = balance;
    }

    public boolean isPrecision() {
        return precision;
    }

    public void setPrecision(boolean precision) {
        this.precision = precision;
    }

    public LLM getLlm() {
        return llm;
    }

    public void setLlm(LLM llm) {
        this.llm = llm;
    }

    public String getPrompt() {
        return prompt;
    }

    public void setPrompt(String prompt) {
        this.prompt = prompt;
    }

    public int getRemembercount() {
        return remembercount;
    }

    public void setRemembercount(int remembercount) {
        this.remembercount = remembercount;
    }

    public List<Long> getChunkIdList() {
        return chunkIdList;
    }

    public void setChunkIdList(List<Long> chunkIdList) {
        this.chunkIdList = chunkIdList;
    }

    /**
     * Returns the stored Date itself, so mutating it changes this prompt's creation time.
     */
    public Date getCreateTime() {
        return createTime;
    }

    public void setCreateTime(Date createTime) {
        this.createTime = createTime;
    }

    public boolean isEncrypt() {
        return isEncrypt;
    }

    public void setEncrypt(boolean encrypt) {
        isEncrypt = encrypt;
    }
}
