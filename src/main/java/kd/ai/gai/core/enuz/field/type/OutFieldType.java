/*
 * Declares two output variable types, each pairing a Chinese or plain display name with the
 * lowercase value stored and returned by getType.
 */
package kd.ai.gai.core.enuz.field.type;

/**
 * 提示词输出变量的类型
 */
public enum OutFieldType implements FieldType {
    TEXT("文本", "text"),
    JSON("JSON", "json");

    private final String name;
    private final String type;

    OutFieldType(String name, String type) {
        this.name = name;
        this.type = type;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getType() {
        return type;
    }
}
