package kd.ai.gai.core.enuz;

/**
 * 侧边栏所在的环境，由页面的 slideEnv 参数按常量名（valueOf）传入，缺省为 MAIN。
 */
public enum SLIDEENV {
    /**
     * 门户主页面
     */
    MAIN,
    /**
     * 应用页面
     */
    APP,
    /**
     * 单据页面
     */
    BILL
}
