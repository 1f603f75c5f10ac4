package kd.ai.gai.core.enuz;

import kd.bos.util.StringUtils;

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
     * Parses the stored model_style value. Both the value and the constant name are accepted,
     * ignoring case, so "precision" and "PRECISION" give PRECISION. Null, empty or unknown text
     * gives BALANCE, the same default the parameter classes use, because they cannot take null.
     */
    public static LlmStyle fromValue(String value) {
        if (StringUtils.isEmpty(value)) {
            return BALANCE;
        }
        String trimmed = value.trim();
        for (LlmStyle style : values()) {
            if (style.value.equalsIgnoreCase(trimmed) || style.name().equalsIgnoreCase(trimmed)) {
                return style;
            }
        }
        return BALANCE;
    }
}
