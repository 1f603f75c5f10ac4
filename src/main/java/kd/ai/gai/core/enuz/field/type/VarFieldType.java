/*
 * Declares three input variable types: text, number and date. Each pairs the display name shown in
 * the drop-down with the lowercase value stored and returned by getType.
 */
package kd.ai.gai.core.enuz.field.type;

/**
 * 提示词输入变量的类型
 */
public enum VarFieldType implements FieldType {
    TEXT("文本", "text"),
    NUMBER("数值", "number"),
    DATE("日期", "date");

    private final String name;
    private final String type;

    VarFieldType(String name, String type) {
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
