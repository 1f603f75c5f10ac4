package kd.ai.gai.core.enuz;

/**
 * 模型风格：创意、平衡、精确。各模型参数类按风格设置 temperature 等取值。
 */
public enum LlmStyle {
    CREATIVITY("creativity"),
    BALANCE("balance"),
    PRECISION("precision");

    private final String value;

    LlmStyle(String value) {
        this.value = value;
    }

    /**
     * Parses the stored model_style value ("creativity", "balance" or "precision"). Null or unknown
     * text gives BALANCE, the same default the parameter classes use, because they cannot take null.
     */
    public static LlmStyle fromValue(String value) {
        for (LlmStyle style : values()) {
            if (style.value.equals(value)) {
                return style;
            }
        }
        return BALANCE;
    }
}
